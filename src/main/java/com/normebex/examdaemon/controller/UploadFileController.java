/*
 * Uploads a student's exam project files one by one to a remote endpoint, sending only files that
 * are new or changed since the last fully successful run. upload copies the request parameters
 * into fields, picks the root folder from the question type and calls fileScanner. fileScanner
 * walks the tree, skips excluded entries, paths with CJK ideographs and files over a size limit,
 * hashes each file with MD5 and posts it with the student and exam details. fileMap, uploadFileOk
 * and uploadAllFileOk persist between requests and decide what the next run resends, so upload is
 * synchronized.
 */
package com.normebex.examdaemon.controller;

import com.normebex.examdaemon.entity.ResponseEntity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.util.DigestUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("upload")
public class UploadFileController {
    @Autowired
    private ApplicationArguments applicationArguments;
    @Autowired
    private ResponseEntity responseEntity;
    /**
     * Persists across upload calls, mapping a path relative to folderPrefix (leading separator
     * kept) to its last seen MD5, so an unchanged file can be skipped on the next run.
     */
    private Map<String, String> fileMap = new HashMap<>();
    private String folderPrefix = "";
    /**
     * Used for question types other than 68; entries are relative to folderPrefix, so with prefix
     * c:\exam_app\app_vue the entry src\test excludes that folder and everything in it.
     */
    private String[] exclusiveFileArray = {".gitignore", ".idea", "node_modules", "public", "src\\test", "src\\assert", "static", "babel.config.js", "jsconfig.json", "package-lock.json", "README.md", ".mvn", ".git", ".gitattributes", "target","HELP.md","mvnw","mvnw.cmd"};
    /**
     * Used for question type 68, where folderPrefix is the exam root, so each entry names its app
     * folder too.
     */
    private String[] exclusiveFileArray_68 = {"app_vue\\.gitignore", "app_vue\\.idea", "app_vue\\node_modules", "app_vue\\public", "app_vue\\src\\test", "app_vue\\src\\assert", "app_vue\\static", "app_vue\\babel.config.js", "app_vue\\jsconfig.json", "app_vue\\package-lock.json", "app_vue\\README.md",
            "app_sb\\.gitignore", "app_sb\\.idea", "app_sb\\.mvn", "app_sb\\.git", "app_sb\\.gitattributes", "app_sb\\target", "app_sb\\HELP.md", "app_sb\\mvnw", "app_sb\\mvnw.cmd"};
    /**
     * These request values are kept in fields so that every recursive fileScanner call can add
     * them to its posts.
     */
    private String student_id;
    private String exam_id;
    private String vps_port;
    private String questionType;
    private String serverIP;
    /**
     * Set for each file just before its post; fileScanner's parameter of the same name shadows
     * this field, hence this.folderName there.
     */
    private String folderName;
    private String fileName;
    /**
     * Cleared by fileScanner when a post is rejected or an IO error occurs; upload sets it to true
     * before each scan.
     */
    private boolean uploadFileOk = true;
    /**
     * True only after a run with no failure; while false, fileScanner resends files even when
     * their digest is unchanged.
     */
    private boolean uploadAllFileOk = false;

    @RequestMapping("test")
    public String test() {
        System.out.println("in test");
        Map<String,String> test = new HashMap<>();
        test.put("\\src\\App.vue","001");
        System.out.println(test.containsKey("\\src\\App.vue"));
        for(String key : fileMap.keySet()){
            System.out.println("key:"+key+"|value:"+fileMap.get(key));
        }
        return "in test";
    }

    @RequestMapping("upload")
    public synchronized String upload(@RequestParam(name = "student_id") String student_id,
                         @RequestParam(name = "exam_id") String exam_id,
                         @RequestParam(name = "vps_port") String vps_port,
                         @RequestParam(name = "questionType") String questionType,
                         @RequestParam(name = "serverIP") String serverIP) {
        this.student_id = student_id;
        this.exam_id = exam_id;
        this.vps_port = vps_port;
        this.questionType = questionType;
        this.serverIP = serverIP;

        // 06 and 08 each scan one app folder, and 68 scans c:\exam_app with both; any other value
        // keeps the previous call's prefix.
        if (questionType.equals("06")) {
            folderPrefix = "c:\\exam_app\\app_vue";
        }
        if (questionType.equals("08")) {
            folderPrefix = "c:\\exam_app\\app_sb";
        }
        if (questionType.equals("68")) {
            folderPrefix = "c:\\exam_app";
        }
        File examFolder = new File(folderPrefix);
        // A missing folder ends the request with error code 005 before anything is scanned or
        // sent.
        if(!examFolder.isDirectory()){
            String errorMessage = "考生文件夹"+folderPrefix+"不存在！！！，请考生自行建立！如实在无法解决的请联系王老师处理！";
            System.out.println(errorMessage);
            responseEntity.setMessage(errorMessage);
            responseEntity.setErrorCode("005");
            return errorMessage;
        }
        if (!examFolder.isDirectory()) {
            File folder = new File(folderName);
            File files[] = folder.listFiles();
            for(int i=0;i<files.length;i++) {
                System.out.println(files[i].toString());
            }
            if(files.length > 4) {

                String errorMessage = "考生文件夹" + folderPrefix + "不存在！！！，请考生自行建立！如实在无法解决的请联系王老师处理！";
                System.out.println(errorMessage);
                responseEntity.setMessage(errorMessage);
                responseEntity.setErrorCode("005");
                return errorMessage;
            }
        }
        // Reset so that a failure from an earlier run does not mark this one failed.
        uploadFileOk = true;
        try {
            fileScanner(folderPrefix);
        } catch (Exception e) {
            System.out.println(e);
            uploadAllFileOk = false;
            String errorMessage = "上传文件过程中有错误，请在文件上传程序运行的命令窗口中查看详细信息！";
            responseEntity.setMessage(errorMessage);
            responseEntity.setErrorCode("009");
            return errorMessage;
        }
        // A clean run lets the next call skip unchanged files; a failed one makes the next call
        // resend every file.
        if (uploadFileOk) {
            uploadAllFileOk = true;
        } else {
            uploadAllFileOk = false;
        }
        String returnValue = "文件上传结束，具体的上传信息请在文件上传程序运行的命令窗口中查看！";
        returnValue = "代码文件上传成功与否请在文件上传程序运行的命令窗口中仔细查看!<br>在exam_app下级最多只能有app_vue与app_sb两个文件夹!<br>" +
                "如果源码显示窗口中代码与实际代码有差异，请重启上传程序后再次上传!<br>如果出现8099被占用的提示，请在任务管理器中杀掉占用8099的进程!<br>";

        // Code 002 is set whether or not every file went up; per-file outcomes are printed only on
        // the console.
        responseEntity.setMessage(returnValue);
        responseEntity.setErrorCode("002");

        return returnValue;
    }

    /**
     * Needs questionType, folderPrefix, serverIP and the student fields set by upload first. A
     * rejected post breaks only the loop of the folder being scanned, so the caller's loop carries
     * on with the next sibling entries.
     */
    public void fileScanner(String folderName) throws IOException {
        File folder = new File(folderName);
        File[] files = folder.listFiles();
//        try 是为避免IOException
        try {
            // files is null when the folder can't be listed; the resulting NullPointerException is
            // not an IOException and so reaches upload.
            for (int i = 0; i < files.length; i++) {
                boolean exclude = false;
                String exclusiveFiles[];
                if (questionType.equals("68")) {
                    exclusiveFiles = exclusiveFileArray_68;
                } else {
                    exclusiveFiles = exclusiveFileArray;
                }
                for (String exclusiveFile : exclusiveFiles) {
                    // Separators are normalised to backslashes before the prefix test, so a match
                    // on a directory keeps its whole subtree out of the walk.
                    if (files[i].toString().replace(File.separatorChar, '\\').indexOf(folderPrefix + "\\" + exclusiveFile) == 0) {
                        exclude = true;
                        break;
                    }
                }
                // Besides exclusions, skips any path containing a CJK ideograph in the range
                // U+4E00 to U+9FA5 and any entry whose length() exceeds 1,000,000 bytes.
                if (exclude ||files[i].toString().matches(".*[\\u4e00-\\u9fa5].*") || files[i].length() > 1000000) {
                    continue;
                }
                if (!files[i].isDirectory()) {
                    String tmpFileName = files[i].getName();// 包含扩展名的文件名称
                    String tmpFileFolder = files[i].toString().substring(folderPrefix.length() + 1);// 去掉这个前缀，下一步可以使用lastIndexOf

                    // Example: prefix c:\exam_app\app_vue and file c:\exam_app\app_vue\src\App.vue
                    // give src\App.vue, offset 4, folder src; a file directly in the root gives
                    // offset 0 and an empty folder.
                    int offset = tmpFileFolder.lastIndexOf(tmpFileName);
                    if (offset != 0) {
                        tmpFileFolder = tmpFileFolder.substring(0, offset - 1);
                    } else {
                        tmpFileFolder = tmpFileFolder.substring(0, offset);
                    }
                    fileName = tmpFileName;
                    this.folderName = tmpFileFolder;

                    FileInputStream fileInputStream = new FileInputStream(files[i]);
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                    // The buffer holds the whole file, so the digest covers all of it; an empty
                    // file gives a zero-length buffer and the loop ends at once.
                    byte buffer[] = new byte[(int) files[i].length()];
                    while (bufferedInputStream.read(buffer) > 0) {
                    }
                    fileInputStream.close();
                    bufferedInputStream.close();

                    String fileMd5String = DigestUtils.md5DigestAsHex(buffer);

                    // The key keeps the leading separator, e.g. \src\App.vue, the same form
                    // checkConsistency uses for its keys.
                    String fileKey = files[i].toString().substring(folderPrefix.length());
                    if (fileMap.containsKey(fileKey)) {
                        // Skipped only when the digest is unchanged and the previous run had no
                        // failure.
                        if (fileMap.get(fileKey).equals(fileMd5String) && uploadAllFileOk) { // 文件内容没有变化继续处理下一个文件
                            continue;
                        }
                    }

                    // Cached before the post, so a failed post still leaves the new digest here;
                    // uploadAllFileOk turning false is what makes the next run resend it.
                    fileMap.put(fileKey, fileMd5String);

                    // A new client is created for each file and closed once its reply has been
                    // read.
                    CloseableHttpClient closeableHttpClient = HttpClients.createDefault();

                    // The host comes from the request's serverIP and the port is fixed at 8022.
                    String url = "http://" + serverIP + ":8022/public_api/upload/upload.php";

                    HttpPost httpPost = new HttpPost(url);

                    File file = new File(files[i].toURI());

                    // application/octet-stream
                    FileBody fileBody = new FileBody(file, ContentType.DEFAULT_BINARY);

                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    builder.addPart("file", fileBody);

                    // The post carries the request values, the folder relative to the root (src
                    // for type 06, app_vue\src for type 68) and the bare file name.
                    builder.addTextBody("student_id", student_id);
                    builder.addTextBody("exam_id", exam_id);
                    builder.addTextBody("vps_port", vps_port);
                    builder.addTextBody("questionType", questionType);
                    builder.addTextBody("folderName", this.folderName);
                    builder.addTextBody("fileName", fileName);
                    HttpEntity multipartEntity = builder.build();
                    httpPost.setEntity(multipartEntity);
                    CloseableHttpResponse closeableHttpResponse = closeableHttpClient.execute(httpPost);

                    HttpEntity httpEntity = closeableHttpResponse.getEntity();
                    String response = EntityUtils.toString(httpEntity, "UTF-8");
                    closeableHttpResponse.close();
                    closeableHttpClient.close();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                    Date date = new Date();
                    // Only the exact body upload_success counts; any other reply marks the run
                    // failed and stops this folder's loop.
                    if (!response.equals("upload_success")) {
                        uploadFileOk = false;
                        System.out.println(simpleDateFormat.format(date) + " | " + response + " | " + files[i].toString() + " 上传失败");
                        break;
                    } else {
                        System.out.println(simpleDateFormat.format(date) + " | " + files[i].toString() + " 上传成功");
                    }
                } else {
                    fileScanner(files[i].toString());
                }
            }
        } catch (IOException e) {
            System.out.println("error");
            uploadFileOk = false;
            e.printStackTrace();
        } catch (ParseException e) {
            // Wrapped so that it escapes to upload's catch, which answers 009.
            throw new RuntimeException(e);
        }
    }

    /**
     * Variant of fileScanner: it always uses exclusiveFileArray, compares paths without
     * normalising separators, keeps CJK-named and large files, and judges success by status code
     * rather than body.
     */
    public void fileScanner_1(String folderName) throws IOException {
        File folder = new File(folderName);
        File[] files = folder.listFiles();
//        try 是为避免IOException
        try {
            for (int i = 0; i < files.length; i++) {
                boolean exclusive = false;
                for (String exclusiveFile : exclusiveFileArray) {
                    if (files[i].toString().indexOf(folderPrefix + "\\" + exclusiveFile) == 0) {
                        exclusive = true;
                        break;
                    }
                }
                if (exclusive) {
                    continue;
                }
                if (!files[i].isDirectory()) {
                    String tmpFileName = files[i].getName();// 包含扩展名的文件名称
                    String tmpFileFolder = files[i].toString().substring(folderPrefix.length() + 1);// 去掉这个前缀，下一步可以使用lastIndexOf

                    int offset = tmpFileFolder.lastIndexOf(tmpFileName);
                    if (offset != 0) {
                        tmpFileFolder = tmpFileFolder.substring(0, offset - 1);
                    } else {
                        tmpFileFolder = tmpFileFolder.substring(0, offset);
                    }
                    fileName = tmpFileName;
                    this.folderName = tmpFileFolder;

                    FileInputStream fileInputStream = new FileInputStream(files[i]);
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                    byte buffer[] = new byte[(int) files[i].length()];
                    while (bufferedInputStream.read(buffer) > 0) {

                    }
                    fileInputStream.close();
                    bufferedInputStream.close();

                    String fileMd5String = DigestUtils.md5DigestAsHex(buffer);

                    String fileKey = files[i].toString().substring(folderPrefix.length());
                    if (fileMap.containsKey(fileKey)) {
                        if (fileMap.get(fileKey).equals(fileMd5String) && uploadAllFileOk) { // 文件内容没有变化继续处理下一个文件
                            continue;
                        }
                    }
                    fileMap.put(fileKey, fileMd5String);

                    CloseableHttpClient httpClient = HttpClients.createDefault();

                    String url = "http://" + serverIP + ":8022/public_api/upload/upload.php";

                    HttpPost httpPost = new HttpPost(url);

                    File file = new File(files[i].toURI());

                    FileBody fileBody = new FileBody(file, ContentType.DEFAULT_BINARY);

                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    builder.addPart("file", fileBody);

                    builder.addTextBody("student_id", student_id);
                    builder.addTextBody("exam_id", exam_id);
                    builder.addTextBody("vps_port", vps_port);
                    builder.addTextBody("questionType", questionType);
                    builder.addTextBody("folderName", this.folderName);
                    builder.addTextBody("fileName", fileName);

                    HttpEntity multipartEntity = builder.build();
                    httpPost.setEntity(multipartEntity);
                    HttpResponse response = httpClient.execute(httpPost);
                    httpClient.close();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                    Date date = new Date();
                    System.out.println(response.getCode());
                    // Only a 200 status counts as success; the body is never read.
                    if (response.getCode() != 200) {

                        uploadFileOk = false;
                        System.out.println(simpleDateFormat.format(date) + " | " + response + " | " + files[i].toString() + " 上传失败");
                        break;

                    } else {
                        System.out.println(simpleDateFormat.format(date) + " | " + files[i].toString() + " 上传成功");


                    }
                } else {
                    // Subfolders go to fileScanner, so below the top level its rules apply instead
                    // of this method's.
                    fileScanner(files[i].toString());
                }
            }
        } catch (IOException e) {
            System.out.println("error");
            uploadFileOk = false;
            e.printStackTrace();
        }
    }

}
