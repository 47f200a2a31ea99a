/*
 * Exposes one endpoint under assert that echoes the bound request's student id and database name
 * joined by a pipe.
 */
package com.normebex.examdaemon.controller;

import com.normebex.examdaemon.entity.RequestEntity;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("assert")
public class AssertController {
    @RequestMapping("assert_41")
    public String assert_41(RequestEntity requestEntity){
        // The reply has the form studentId|dbName, for example 1001|exam.
        return requestEntity.getStudentId()+"|"+requestEntity.getDbName();
    }
}
