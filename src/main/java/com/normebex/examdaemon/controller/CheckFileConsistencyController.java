/*
 * Walks an application folder under the --path startup option and returns a map from each file's
 * path, relative to that folder, to the MD5 hex digest of its contents. checkConsistency picks the
 * folder from the question type, resets the shared map and calls fileScanner. fileScanner recurses
 * into subfolders and skips entries whose path starts with an excluded name. Both methods share
 * fileMap and folderPrefix as instance fields, which is why the endpoint is synchronized.
 */
package com.normebex.examdaemon.controller;

import com.normebex.examdaemon.entity.ResponseEntity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.util.DigestUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("check")
public class CheckFileConsistencyController {
    @Autowired
    private ApplicationArguments applicationArguments;
    @Autowired
    private ResponseEntity responseEntity;
    /**
     * Rebuilt on each checkConsistency call and filled by fileScanner.
     */
    private Map<String, String> fileMap;
    /**
     * Kept from the previous call when questionType is neither 06 nor 08, so such a request
     * rescans whichever folder was chosen last.
     */
    private String folderPrefix = "";
    /**
     * Names relative to folderPrefix; because the test is a prefix match, an excluded directory is
     * never entered, so its whole subtree is left out.
     */
    private String[] exclusiveArray = {"target", ".gitignore", ".idea", ".mvn","node_modules"};

    @RequestMapping("consistency")
    public synchronized Map<String, String> checkConsistency(@RequestParam(name="questionType") String questionType) {
        fileMap = new HashMap<String, String>();
        // getOptionValues returns null when --path was not given, so get(0) fails outside the try
        // and the request errors.
        String path = applicationArguments.getOptionValues("path").get(0);
        if (questionType.equals("06")) {
            folderPrefix = path+"\\app_vue";
        }
        if (questionType.equals("08")) {
            folderPrefix = path+"\\app_sb";
        }
        try {
            fileScanner(folderPrefix);
            for(String s:fileMap.keySet()){
            }
        } catch (Exception e) {
            return null;
        }
        return this.fileMap;
    }

    public void fileScanner(String folderName) throws IOException {
        File folder = new File(folderName);
        File[] files = folder.listFiles();
        for(int i=0;i<files.length;i++) {
            boolean exclusive = false;
            for(String file :exclusiveArray){
                // Separators are turned into backslashes before the prefix test, e.g. with
                // folderPrefix C:\exam\app_sb the path C:\exam\app_sb\target\x.class matches the
                // target entry.
                if(files[i].toString().replace(File.separatorChar, '\\').indexOf(folderPrefix+"\\"+file) == 0){
                    exclusive = true;
                    break;
                }
            }
            if(exclusive){
                continue;
            }
            if (!files[i].isDirectory()) {
                FileInputStream fileInputStream = new FileInputStream(files[i]);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                // The buffer holds the whole file, so the digest covers every byte; an empty file
                // gives a zero-length buffer and the loop ends at once.
                byte buffer[] = new byte[(int) files[i].length()];
                while (bufferedInputStream.read(buffer) > 0) {

                }
                String fileMd5String = DigestUtils.md5DigestAsHex(buffer);
                // The key keeps the leading separator after the prefix, e.g. \src\App.vue.
                fileMap.put(files[i].toString().substring(folderPrefix.length()),fileMd5String);

                fileInputStream.close();
                bufferedInputStream.close();
            } else {
                fileScanner(files[i].toString());
            }
        }
    }
}
