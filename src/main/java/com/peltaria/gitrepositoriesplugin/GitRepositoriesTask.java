/*
 * Turns each dependency in the "git" configuration into a local jar. The repository is cloned, or
 * reopened and pulled, under build/git/<group path>/<name>, and the tag named by the version is
 * checked out. It is built with the Gradle Tooling API, and its shortest-named jar is copied into
 * build/libs as name-version.jar, where the plugin's flat-directory repository resolves it. Any
 * failure throws BuildException, which ends the whole task.
 */
package com.peltaria.gitrepositoriesplugin;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.gradle.api.DefaultTask;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.tasks.TaskAction;
import org.gradle.tooling.BuildException;
import org.gradle.tooling.BuildLauncher;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;

public class GitRepositoriesTask extends DefaultTask {
  @TaskAction
  public void fetchGitDependents() throws BuildException {
    // The plugin creates this configuration in apply, and getByName fails if it is absent.
    Configuration gitConfiguration = getProject().getConfigurations().getByName("git");

    Path gitDirectory = getProject().getBuildDir().toPath().resolve("git");
    try {
      Files.createDirectories(gitDirectory);
    } catch (IOException exception) {
      throw new BuildException("Could not create directory " + gitDirectory + ".", exception);
    }

    // This must be the same directory the plugin registered as a flat-directory repository, or the
    // copied jars are never resolved.
    Path buildLibsDirectory = getProject().getBuildDir().toPath().resolve("libs");
    try {
      Files.createDirectories(buildLibsDirectory);
    } catch (IOException exception) {
      throw new BuildException("Could not create directory " + buildLibsDirectory + ".", exception);
    }

    // An exception thrown inside the lambda escapes forEach, so later dependencies are not
    // processed.
    gitConfiguration.getDependencies().forEach(dependency -> {
      String group = dependency.getGroup();
      String name = dependency.getName();
      String version = dependency.getVersion();

      // For example, group "com.github.owner" with name "lib" gives
      // build/git/com/github/owner/lib.
      String[] groupValues = group.split("\\.");
      Path dependencyDirectory = gitDirectory;
      for (String groupValue : groupValues)
        dependencyDirectory = dependencyDirectory.resolve(groupValue);
      dependencyDirectory = dependencyDirectory.resolve(name);

      try {
        Files.createDirectories(dependencyDirectory);
      } catch (IOException exception) {
        throw new BuildException("Could not create directory " + dependencyDirectory + ".", exception);
      }

      Path hiddenGitDirectory = dependencyDirectory.resolve(".git");

      // The URI is declared outside the try so the failure message can report the address that was
      // tried.
      StringBuilder uri = new StringBuilder();

      Git git = null;
      try {
        // An existing .git directory means an earlier run cloned the repository, so it is updated
        // rather than cloned.
        if (!Files.isDirectory(hiddenGitDirectory)) {
          CloneCommand cloneCommand = Git.cloneRepository();

          // The group is a reversed host name followed by the owner, e.g. "com.github.owner"
          // becomes "https://github.com/owner/<name>.git".
          uri.append("https://");
          // Tracing "uk.co.host.owner": i=2 appends "host.", i=1 appends "co.", then
          // "uk/owner/<name>.git", giving host.co.uk. With three parts only the middle one is
          // looped over.
          for (int i = groupValues.length - 2; i >= 1; i--)
            uri.append(groupValues[i]).append(".");
          uri.append(groupValues[0]).append("/").append(groupValues[groupValues.length - 1]).append("/").append(name).append(".git");
          cloneCommand = cloneCommand.setURI(uri.toString());

          cloneCommand = cloneCommand.setDirectory(dependencyDirectory.toFile());
          git = cloneCommand.call();
          // The version must be a tag name, and checking it out leaves HEAD detached.
          git.checkout().setName("refs/tags/" + version).call();
        }
        else {
          git = Git.open(hiddenGitDirectory.toFile());
          // A previous run left the tag checked out with a detached HEAD, and pull needs a branch,
          // so the branch the clone set to track the remote's default branch is checked out first.
          git.checkout().setName(git.getRepository().getConfig().getSubsections("branch").iterator().next()).call();
          git.pull().call();
          // The pull may have fetched new tags, so the requested version is checked out again,
          // possibly a different tag from the last run.
          git.checkout().setName("refs/tags/" + version).call();
        }
      } catch (Exception exception) {
        throw new BuildException(uri.toString() + " Failed to clone or access git repository for dependency " + group + ":" + name + ":" + version + " (" + exception.getMessage() + ").", exception);
      } finally {
        // Closing in finally releases the repository's files even when a Git command fails.
        if (git != null)
          git.close();
      }

      Path dependencyGradleScriptPath = dependencyDirectory.resolve("build.gradle");
      // Only a Groovy build script at the repository root is accepted.
      if (!Files.isRegularFile(dependencyGradleScriptPath))
        throw new BuildException("Not a valid gradle project.", null);

      // The dependency is built as its own Gradle build, and the connection is closed in finally.
      ProjectConnection projectConnection = GradleConnector.newConnector().forProjectDirectory(dependencyDirectory.toFile()).connect();
      try {
        // assemble leaves the dependency's jar in its build/libs, which is read below; clean first
        // removes the jars of an earlier version.
        BuildLauncher buildLauncher = projectConnection.newBuild().forTasks("clean", "assemble");
        // The nested build's output is forwarded to this build's console.
        buildLauncher.setStandardOutput(System.out);
        buildLauncher.setStandardError(System.err);
        buildLauncher.run();
      } catch (Exception exception) {
        throw new BuildException("Failed to build gradle project.", exception);
      } finally {
        projectConnection.close();
      }

      Path dependencyBuildLibsDirectory = dependencyDirectory.resolve("build").resolve("libs");
      Path sourceArtifact = null;
      // If several jars exist, the one with the shortest name is used: a classifier, as in
      // "lib-1.2-sources.jar", only lengthens the main jar's name.
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(dependencyBuildLibsDirectory, "*.jar")) {
        // The strict comparison keeps the first of equally long names, in whatever order the
        // directory stream yields them.
        for (Path path : stream)
          if (sourceArtifact == null || path.getFileName().toString().length() < sourceArtifact.getFileName().toString().length())
            sourceArtifact = path;
      } catch (IOException exception) {
        // This also covers a missing build/libs, because opening the stream then throws an
        // IOException.
        throw new BuildException("Could not find artifact in " + dependencyBuildLibsDirectory + ".", exception);
      }
      // Reached when build/libs exists but holds no jar.
      if (sourceArtifact == null)
        throw new BuildException("Could not find artifact in " + dependencyBuildLibsDirectory + ".", null);

      // The name-version.jar form matches how the flat-directory repository looks up the git
      // dependency, and REPLACE_EXISTING overwrites a copy from an earlier run.
      Path destinationArtifact = buildLibsDirectory.resolve(name + "-" + version + ".jar");
      try {
        Files.copy(sourceArtifact, destinationArtifact, StandardCopyOption.REPLACE_EXISTING);
      } catch (Exception exception) {
        throw new BuildException("Could not copy artifact to libs.", exception);
      }
    });
  }
}
