/*
 * Makes a Java project able to depend on other Gradle projects fetched from Git. It requires the
 * java plugin, serves build/libs as a flat-directory repository, adds a "git" configuration, and
 * registers fetchGitDependents to run before compileJava.
 */
package com.peltaria.gitrepositoriesplugin;

import java.nio.file.Path;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.tooling.BuildException;

public class GitRepositoriesPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        if (!project.getPlugins().hasPlugin("java"))
            throw new BuildException("The project isn't a compatible JVM project.", null);

        Path buildLibsDirectory = project.getBuildDir().toPath().resolve("libs");

        project.getRepositories().flatDir(repository -> {
            repository.dir(buildLibsDirectory.toFile());
        });

        // The compile configuration extends git, so git dependencies reach the compile classpath,
        // resolved from the jars the task copies into build/libs.
        project.getConfigurations().getByName("compile").extendsFrom(project.getConfigurations().create("git"));

        GitRepositoriesTask gitRepositoriesTask = project.getTasks().create("fetchGitDependents", GitRepositoriesTask.class);
        project.getTasks().getByPath("compileJava").dependsOn(gitRepositoriesTask);
    }
}
