package com.normebex.examdaemon;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.DigestUtils;
import org.springframework.util.FileSystemUtils;

// Runs in target/ (surefire's workingDirectory), where it lays out the exam folder as the README does on Linux,
// but with no link for app_sb, so that 08 finds no exam folder. The upload keeps its state between calls:
// the upload job runs first, on the fresh daemon.
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, args = "--path=c:\\exam_app")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(OutputCaptureExtension.class)
class ExamDaemonApplicationTests {
    /**
     * Where backslash is not a path separator, as on Linux, this is one relative folder literally
     * named c:\exam_app inside the working directory, and VUE sits below it.
     */
    private static final Path EXAM = Paths.get("c:\\exam_app");
    private static final Path VUE = EXAM.resolve("app_vue");
    /**
     * Unlike VUE, this is a single entry named c:\exam_app\app_vue beside EXAM; setup makes it a
     * symbolic link to VUE so that name reaches the question files.
     */
    private static final Path VUE_LINK = Paths.get("c:\\exam_app\\app_vue");
    /**
     * The child receiver gets this same relative name and inherits the working directory, so it
     * writes where stored() reads.
     */
    private static final Path SERVER = Paths.get("exam-server");
    private static Process examServer;

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void layOutExamFolderAndStartExamServer() throws Exception {
        // The link must be gone before createSymbolicLink below, which fails if the name exists;
        // deleteIfExists removes the link itself, not its target.
        Files.deleteIfExists(VUE_LINK);
        FileSystemUtils.deleteRecursively(EXAM);
        // Cleared so stored() sees only files written in this run.
        FileSystemUtils.deleteRecursively(SERVER);
        write(VUE.resolve("package.json"), "{}".getBytes());
        write(VUE.resolve("src/App.vue"), "<template/>".getBytes());
        // Present only to be left out: consistency and upload both expect node_modules absent.
        write(VUE.resolve("node_modules/lib/index.js"), "module".getBytes());
        // The non-ASCII name and the 1,000,001-byte file are hashed by consistency, but the upload
        // tests expect neither to reach the receiver.
        write(VUE.resolve("src/说明.txt"), "note".getBytes());
        write(VUE.resolve("big.bin"), new byte[1000001]);
        write(EXAM.resolve("app_sb/pom.xml"), "<project/>".getBytes());
        Files.createSymbolicLink(VUE_LINK, VUE);
        // The fallback .. assumes the working directory is target/ when basedir is unset.
        String stub = Paths.get(System.getProperty("basedir", ".."), "stubs", "ExamServer.java").toString();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Giving java a .java file runs it as a single-file source program; inheritIO sends the
        // receiver's prints to this console.
        examServer = new ProcessBuilder(java, stub, SERVER.toString()).inheritIO().start();
        // Polls the port every 500 ms and fails after 120 refused attempts, about a minute.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8022)) {
                break;
            } catch (IOException e) {
                assertThat(i).as("exam server stand-in started").isLessThan(120);
                Thread.sleep(500);
            }
        }
    }

    @AfterAll
    static void stopExamServer() {
        examServer.destroy();
    }

    @Test
    void loginAcceptsOnlyMikesPassword() {
        assertThat(get("/login/login?name=mike&password=123456")).isEqualTo("login ok");
        assertThat(get("/login/login?name=mike&password=654321")).isEqualTo("login error");
    }

    @Test
    void assertEchoesStudentIdAndDbName() {
        assertThat(get("/assert/assert_41?studentId=2024001&dbName=exam_db")).isEqualTo("2024001|exam_db");
    }

    @Test
    void simLoginLogsInAtTheDaemonsOwnLogin() {
        assertThat(get("/simlogin/simlogin")).isEqualTo("模拟登录成功");
        assertThat(get("/simlogin/simlogin_1")).startsWith("200");
    }

    @Test
    void consistencyHashesTheQuestionsOwnFolderWithoutExcludedNames() throws IOException {
        // Keys are paths inside the question folder with a leading slash, values are MD5 hex
        // digests.
        Map<String, String> answer = rest.getForObject("/check/consistency?questionType=06", Map.class);
        assertThat(answer).containsOnlyKeys("/package.json", "/src/App.vue", "/src/说明.txt", "/big.bin");
        for (Map.Entry<String, String> entry : answer.entrySet()) {
            // substring(1) drops the slash, since resolving a path starting with / would replace
            // VUE. Hashing the file as it is now keeps this valid whether it runs before or after
            // App.vue is rewritten.
            assertThat(entry.getValue()).isEqualTo(md5(VUE.resolve(entry.getKey().substring(1))));
        }
    }

    @Test
    @Order(1)
    void uploadSendsTheQuestionFolderToTheExamServer(CapturedOutput output) throws IOException {
        upload("job", "06", "127.0.0.1");
        for (String file : new String[] {"package.json", "src/App.vue"}) {
            // The receiver stores at student/exam/folderName/fileName, so matching paths relative
            // to VUE shows the names sent are relative to the question folder.
            assertThat(SERVER.resolve("2024001/job").resolve(file)).hasSameBinaryContentAs(VUE.resolve(file));
        }
        assertThat(SERVER.resolve("2024001/job/node_modules")).doesNotExist();
        assertThat(get("/upload/test")).isEqualTo("in test");
        // CapturedOutput sees only this JVM, where the daemon runs, so this line comes from the
        // daemon, not from the receiver.
        assertThat(output).contains("key:/src/App.vue|value:" + md5(VUE.resolve("src/App.vue")));
    }

    @Test
    void uploadSendsChangedFilesOnlyAfterAFullUploadAndSkipsChineseAndLargeFiles() throws IOException {
        upload("full", "06", "127.0.0.1");
        write(VUE.resolve("src/App.vue"), "<template>changed</template>".getBytes());
        // With the state left by full, only the rewritten App.vue is expected to go out.
        upload("changed", "06", "127.0.0.1");
        assertThat(stored("changed")).containsExactly("src/App.vue");

        assertThat(upload("missing", "08", "127.0.0.1")).startsWith("考生文件夹c:\\exam_app\\app_sb不存在");

        write(VUE.resolve("src/App.vue"), "<template>changed again</template>".getBytes());
        upload("failed", "06", "127.0.0.2");
        upload("again", "06", "127.0.0.1");
        // After the failure every eligible file goes out again, not just App.vue; unordered
        // because stored() builds a Set.
        assertThat(stored("again")).containsExactlyInAnyOrder("package.json", "src/App.vue");
    }

    private String get(String url) {
        return rest.getForObject(url, String.class);
    }

    /**
     * Always uses student 2024001, so every exam_id lands under exam-server/2024001.
     */
    private String upload(String examId, String questionType, String serverIP) {
        return get("/upload/upload?student_id=2024001&exam_id=" + examId + "&vps_port=9000&questionType=" + questionType
                + "&serverIP=" + serverIP);
    }

    private static Set<String> stored(String examId) throws IOException {
        // Files.walk throws NoSuchFileException if nothing was stored for this exam_id, failing
        // the test rather than giving an empty set.
        Path folder = SERVER.resolve("2024001").resolve(examId);
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile).map(file -> folder.relativize(file).toString()).collect(Collectors.toSet());
        }
    }

    private static String md5(Path file) throws IOException {
        // Lowercase hex, the form compared against the consistency answer and the daemon's log.
        return DigestUtils.md5DigestAsHex(Files.readAllBytes(file));
    }

    private static void write(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        // Files.write truncates an existing file, which is how the tests rewrite App.vue.
        Files.write(file, bytes);
    }
}
