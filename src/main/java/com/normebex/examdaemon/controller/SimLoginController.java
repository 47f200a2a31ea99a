/*
 * Simulates a client login by posting a fixed name and password as multipart text fields and
 * inspecting the reply. simLogin posts to the URL from the simlogin.url property and turns an
 * exact "login ok" body into a success message, anything else into a failure message. simLogin_1
 * posts to a fixed local address and returns the response object's text form instead of its body.
 */
package com.normebex.examdaemon.controller;

import java.io.IOException;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("simlogin")
public class SimLoginController {
    /**
     * Spring resolves this at startup; with no default given, a missing simlogin.url property
     * stops the context from starting.
     */
    @Value("${simlogin.url}")
    private String simloginUrl;

    @RequestMapping("simlogin")
    public String simLogin() throws IOException, ParseException {
        CloseableHttpClient closeableHttpClient = HttpClients.createDefault();

        String url = "http://localhost:8099/login/login";
        url = simloginUrl;
        HttpPost httpPost = new HttpPost(url);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        // The part names match the name and password parameters that LoginController.login reads.
        builder.addTextBody("name","mike");
        builder.addTextBody("password","123456");

        HttpEntity httpEntity = builder.build();
        httpPost.setEntity(httpEntity);

        CloseableHttpResponse closeableHttpResponse = closeableHttpClient.execute(httpPost);

        HttpEntity httpEntity_1 = closeableHttpResponse.getEntity();
        System.out.println(httpEntity_1);

        // The body is read before the response and client are closed, since the entity stream
        // cannot be read afterwards.
        String response = EntityUtils.toString(httpEntity_1,"utf-8");
        System.out.println(response);

        closeableHttpResponse.close();
        closeableHttpClient.close();
        // Only an exact match counts; any other body, such as an error page, is reported as
        // failure.
        if(response.equals("login ok")){
            return "模拟登录成功";
        }
        return "模拟登录失败";
    }

    @RequestMapping("simlogin_1")
    public String simLogin_1() throws IOException {
        CloseableHttpClient httpClient = HttpClients.createDefault();

        String url = "http://localhost:8099/login/login";
        HttpPost httpPost = new HttpPost(url);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.addTextBody("name","mike");
        builder.addTextBody("password","123456");

        HttpEntity httpEntity = builder.build();
        httpPost.setEntity(httpEntity);

        // Only the response object is kept; its toString describes the response rather than
        // carrying the body text.
        HttpResponse httpResponse = httpClient.execute(httpPost);
        httpClient.close();
        System.out.println(httpResponse);

        return httpResponse.toString();
    }

}
