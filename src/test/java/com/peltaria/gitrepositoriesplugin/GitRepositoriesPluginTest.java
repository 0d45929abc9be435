/*
 * Functional tests for the Gradle plugin that resolves `git` dependencies by cloning repositories,
 * building them and copying their jars into the consuming project. Each test first creates
 * bare-style git repositories under the directory named by XDG_CONFIG_HOME, laid out as
 * hosts/<host>/<owner>/<name>.git, then generates a consumer build in a temporary folder and runs
 * compileJava through GradleRunner. The helpers chain: repository initializes a repo and calls
 * tag, tag calls write, and project calls write twice before configuring the runner.
 */
package com.peltaria.gitrepositoriesplugin;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.gradle.testkit.runner.GradleRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitRepositoriesPluginTest {
    /**
     * A timestamped owner gives each run its own repository directories.
     */
    private static final String OWNER = "owner" + System.currentTimeMillis();
    private static final String LIBRARY = "apply plugin: 'java'";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Takes alternating path and content arguments, so an odd count throws on the last index; for
     * example write(dir, "a/B.java", "x") creates a/ and writes B.java.
     */
    private static File write(File directory, String... files) throws Exception {
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(directory, files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes());
        }
        return directory;
    }

    private static Git tag(Git git, String tag, String... files) throws Exception {
        // Files are written straight into the work tree, then everything is staged, committed with
        // the tag as message, and tagged, so the tag points at the new commit.
        write(git.getRepository().getWorkTree(), files);
        git.add().addFilepattern(".").call();
        git.commit().setMessage(tag).call();
        git.tag().setName(tag).call();
        return git;
    }

    private static Git repository(String host, String name, String... files) throws Exception {
        File directory = new File(System.getenv("XDG_CONFIG_HOME"), "hosts/" + host + "/" + OWNER + "/" + name + ".git");
        // Every repository starts with a single commit tagged 1.0 on branch main.
        return tag(Git.init().setInitialBranch("main").setDirectory(directory).call(), "1.0", files);
    }

    private GradleRunner project(String plugins, String dependencies, String... files) throws Exception {
        // An empty settings.gradle makes the temporary folder a standalone build; plugins "id
        // 'java';" yields "plugins {id 'java'; id 'com.peltaria.gitrepositoriesplugin' }".
        write(folder.getRoot(), "settings.gradle", "", "build.gradle",
            "plugins {" + plugins + " id 'com.peltaria.gitrepositoriesplugin' }\ndependencies {" + dependencies + "}");
        return GradleRunner.create().withGradleInstallation(new File(System.getProperty("gradleHome")))
            .withProjectDir(write(folder.getRoot(), files)).withPluginClasspath().withArguments("compileJava");
    }

    @Test
    public void fetchesBuildsAndCopiesEachDependency() throws Exception {
        repository("github.com", "alpha", "build.gradle", LIBRARY, "src/main/java/alpha/Alpha.java", "package alpha; public class Alpha {}");
        repository("git.example.org", "beta", "build.gradle", LIBRARY, "src/main/java/beta/Beta.java", "package beta; public class Beta {}");
        project("id 'java';", "git 'com.github." + OWNER + ":alpha:1.0'; git 'org.example.git." + OWNER + ":beta:1.0'",
            "src/main/java/Use.java", "class Use { alpha.Alpha a; beta.Beta b; }").build();
        assertTrue(new File(folder.getRoot(), "build/libs/alpha-1.0.jar").isFile());
        assertTrue(new File(folder.getRoot(), "build/libs/beta-1.0.jar").isFile());
    }

    @Test
    public void pullsAnExistingCheckoutForANewTag() throws Exception {
        Git gamma = repository("github.com", "gamma", "build.gradle", LIBRARY, "src/main/java/gamma/One.java", "package gamma; public class One {}");
        project("id 'java';", "git 'com.github." + OWNER + ":gamma:1.0'").build();
        // Tagging 2.0 in the same repository after the first build means compiling against Two
        // only succeeds if the existing checkout picks up the new tag.
        tag(gamma, "2.0", "build.gradle", LIBRARY + "; version = '2.0'; task sourcesJar(type: Jar) { classifier = 'sources' }; artifacts { archives sourcesJar }",
            "src/main/java/gamma/Two.java", "package gamma; public class Two {}");
        project("id 'java';", "git 'com.github." + OWNER + ":gamma:2.0'", "src/main/java/Use.java", "class Use { gamma.Two two; }").build();
    }

    @Test
    public void refusesAProjectWithoutJava() throws Exception {
        assertTrue(project("", "").buildAndFail().getOutput().contains("The project isn't a compatible JVM project."));
    }

    @Test
    public void reportsEachFailingDependency() throws Exception {
        repository("github.com", "tagless", "build.gradle", LIBRARY);
        repository("github.com", "scriptless", "README", "");
        repository("github.com", "broken", "build.gradle", LIBRARY, "src/main/java/Broken.java", "class Broken {");
        repository("github.com", "jarless", "build.gradle", "apply plugin: 'base'");
        // A null expectation means the clone-failure message built below, which covers both an
        // unknown tag and a repository that does not exist.
        String[][] cases = {{"tagless:9.9", null}, {"missing:1.0", null}, {"scriptless:1.0", "Not a valid gradle project."},
            {"broken:1.0", "Failed to build gradle project."}, {"jarless:1.0", "Could not find artifact in"}};
        for (String[] testCase : cases) {
            String expected = testCase[1] != null ? testCase[1] : "https://github.com/" + OWNER + "/" + testCase[0].split(":")[0]
                + ".git Failed to clone or access git repository for dependency com.github." + OWNER + ":" + testCase[0];
            // Each case runs its own failing build so every message is checked separately.
            String output = project("id 'java';", "git 'com.github." + OWNER + ":" + testCase[0] + "'").buildAndFail().getOutput();
            assertTrue(output, output.contains(expected));
        }
    }
}
