/*
 * Starts the Spring application and then prints console notes asking the operator to keep the
 * daemon running and to keep the database settings and the c:\exam_app path unchanged.
 */
package com.normebex.examdaemon;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ExamDaemonApplication {

	public static void main(String[] args) {


		// run returns only after the context has started, so these notes print after the startup
		// log.
		SpringApplication.run(ExamDaemonApplication.class, args);
		System.out.println("exam daemon copyright teacher wang 2006-2016 ");
		System.out.println("daemon starting... ");
		System.out.println("using port 8099");
		System.out.println("please keep running this daemon");
		System.out.println("please keep the MySQL`s user,password,port as the question provide");
		System.out.println("please keep the application path as c:\\exam_app");
	}
}
