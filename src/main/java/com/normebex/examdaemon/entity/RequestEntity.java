/*
 * Holds a mutable student id and database name through getters and setters; both fields start as
 * null.
 */
package com.normebex.examdaemon.entity;

public class RequestEntity {
    private String studentId;
    private String dbName;

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
}
