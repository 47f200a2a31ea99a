/*
 * Answers login requests by comparing the name and password parameters with one fixed pair and
 * returning plain text.
 */
package com.normebex.examdaemon.controller;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("login")
public class LoginController {
    @RequestMapping("login")
    public String login(String name,String password){
        if(name.equals("mike") && password.equals("123456")){
            return "login ok";
        }
        return "login error";
    }
}
