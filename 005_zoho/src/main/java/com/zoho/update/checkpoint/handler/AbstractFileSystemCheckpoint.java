/*
 * Implements the file-system checkpoint steps that concrete subclasses share. validate reports the
 * checkpoint as enabled when the archiver path from the context exists, and as disabled with
 * consent when it does not; either way it is eligible, with the space figure each subclass
 * computes. validateOnRestore needs the checkpoint archive to exist and then hands the per-file
 * timestamp and lock checks to FileCheckpointUtil. getFilteredFiles walks the home directory once,
 * prunes directories that are excluded or irrelevant, and returns the absolute paths of files that
 * match an include glob and no exclude glob.
 */
package com.zoho.update.checkpoint.handler;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.zoho.update.checkpoint.Checkpoint;
import com.zoho.update.checkpoint.CheckpointConfiguration;
import com.zoho.update.checkpoint.CheckpointUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

abstract class AbstractFileSystemCheckpoint implements Checkpoint {

    @Override
    public CheckpointConfiguration validate(Properties context) throws Exception {
        File checkpointFile= CheckpointUtil.getArchiverPath(context).toFile();
        CheckpointConfiguration.CheckpointMode checkpointMode;
        if (checkpointFile.exists()) {
            checkpointMode = CheckpointConfiguration.CheckpointMode.ENABLED;
        }
        else{
            checkpointMode = CheckpointConfiguration.CheckpointMode.DISABLED_WITH_CONSENT;
        }
        return new CheckpointConfiguration.Builder()
                .checkpointMode(checkpointMode)
                .eligible(true)
                .requiredSpace(getRequiredBackupSize(context))
                .build();
    }

    /**
     * Short-circuits: when the archive named by checkpoint_file_path is missing, the costly
     * archive listing and lock checks never run. An unset property makes Paths.get throw
     * NullPointerException.
     */
    public boolean validateOnRestore(Properties context) {
        Path checkpointFilePath = Paths.get(context.getProperty("checkpoint_file_path"));
        return Files.exists(checkpointFilePath) && FileCheckpointUtil.isFilesAccessibleOptimized(context);
    }

    @Override
    public Set<String> getClassLoaderLockedFiles() {
        return FileCheckpointUtil.getClassLoaderLockedFiles();
    }

    /**
     * Each subclass reports how many bytes its backup needs, and validate passes that value
     * straight into the configuration.
     */
    abstract long getRequiredBackupSize(Properties context) throws IOException;

    /**
     * An empty set gives 0. A file that vanished after it was listed makes Files.size throw, which
     * aborts the whole sum.
     */
    static long calculateTotalSize(Set<Path> files) throws IOException {
        long total = 0;
        for (Path file : files) {
            total += Files.size(file);
        }
        return total;
    }

    public static Set<Path> getFilteredFiles(Set<String> includePaths, Set<String> excludePatterns) throws IOException {
        Set<Path> included = new HashSet<>();
        if (includePaths.isEmpty() && excludePatterns.isEmpty()) {
            return included;
        }
        Path base = Paths.get(UpdateManagerUtil.getHomeDirectory());

        Set<String> includeDirectoryPrefixes = new HashSet<>();
        List<PathMatcher> includeMatchers = new ArrayList<>();
        for (String inc : includePaths) {
            inc = inc.trim();
            if (inc.isEmpty()) {
                continue;
            }
            int incStarIndex = inc.indexOf('*');
            int incLastSlash = inc.lastIndexOf('/', incStarIndex < 0 ? inc.length() : incStarIndex);
            // An include without a directory part needs the whole tree, so "" marks every
            // directory as relevant.
            includeDirectoryPrefixes.add(incLastSlash > 0 ? inc.substring(0, incLastSlash) : "");
            includeMatchers.add(FileSystems.getDefault().getPathMatcher("glob:" + inc));
        }

        Set<String> excludeDirectoryPrefixes = new HashSet<>();
        List<PathMatcher> excludeMatchers = new ArrayList<>();
        for (String exc : excludePatterns) {
            exc = exc.trim();
            if (exc.contains("*")) {
                int starIndex = exc.indexOf('*');
                int lastSlash = exc.lastIndexOf('/', starIndex);
                // Only a glob that covers the whole subtree lets the directory be pruned.
                if (lastSlash > 0 && exc.substring(lastSlash).equals("/**")) {
                    excludeDirectoryPrefixes.add(exc.substring(0, lastSlash));
                }
            }
            excludeMatchers.add(FileSystems.getDefault().getPathMatcher("glob:" + exc));
        }

        Files.walkFileTree(base, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                Path relative = base.relativize(dir);
                String relPath = relative.toString().replace('\\', '/');

                // Every stored prefix is non-empty, because lastSlash must be above 0, so the
                // root, whose relative path is empty, is never pruned here.
                for (String excPrefix : excludeDirectoryPrefixes) {
                    if (relPath.startsWith(excPrefix)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                }
                // An exclude that names or matches a directory leaves out everything below it.
                for (PathMatcher excMatcher : excludeMatchers) {
                    if (!relPath.isEmpty() && excMatcher.matches(relative)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                }

                // A directory is walked when it lies inside an include prefix or is an ancestor of
                // one. With prefix conf/sub, both conf and conf/sub/x are entered and lib is
                // pruned.
                if (!includeDirectoryPrefixes.isEmpty() && !relPath.isEmpty()) {
                    boolean isRelevant = false;
                    for (String prefix : includeDirectoryPrefixes) {
                        if (relPath.startsWith(prefix) || prefix.startsWith(relPath)) {
                            isRelevant = true;
                            break;
                        }
                    }
                    if (!isRelevant) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                }

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                Path relative = base.relativize(file);

                // Excludes take priority over includes; once an include matches, the absolute
                // visited path is added and matching stops.
                for (PathMatcher excMatcher : excludeMatchers) {
                    if (excMatcher.matches(relative)) {
                        return FileVisitResult.CONTINUE;
                    }
                }

                for (PathMatcher incMatcher : includeMatchers) {
                    if (incMatcher.matches(relative)) {
                        included.add(file);
                        break;
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });

        return included;
    }
}
