/*
 * Registers two Gradle tasks that bring a Docusaurus site template into the project and fill in
 * its placeholders. updateDocusaurus takes the template from a local path property or from a git
 * clone under the root build directory. It then copies the template into the extension's
 * destination, skipping excluded entries. replaceValuesDocusaurus rewrites Markdown files under
 * the destination's docs and src/pages folders, putting each project property's value in place of
 * its double-brace placeholder. Both tasks read the same extension destination, so replacement
 * only finds files once a copy or existing content is there.
 */
package co.touchlab.touchlabtools

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.file.Files
import java.util.Locale

import org.apache.commons.io.FileUtils
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.ExtraPropertiesExtension

class DocusaurusOssTemplatePlugin : Plugin<Project> {

    override fun apply(project: Project) {

        val extension = project.extensions.create(
            EXTENSION_NAME,
            DocusaurusOssTemplateExtension::class.java
        )

        // Unless the build sets a destination, files go to a "website" folder in the root project.
        extension.destination.convention(
            File(
                project.rootProject.projectDir,
                "website"
            )
        )

        project.tasks.register("updateDocusaurus") { updateDocusaurusTask ->
            updateDocusaurusTask.group = GRADLE_TASK_GROUP_NAME

            // The task is never treated as up to date, so every invocation copies again.
            updateDocusaurusTask.outputs.upToDateWhen { false }

            updateDocusaurusTask.doLast {

                val sourcePath = project.findStringProperty("DOCUSAURUS_SOURCE_PATH")

                // A missing or empty property selects the cloned template; otherwise the path is
                // resolved against the root project directory.
                val sourceDir = if (sourcePath.isNullOrEmpty()) {
                    val docusaurusDir = File(project.rootProject.projectDir, "build/docusauruspath")
                    docusaurusDir.mkdirs()

                    val checkoutDir = File(docusaurusDir, "TouchlabDocusaurusOssTemplate")
                    // An existing checkout is reused as is, without fetching newer commits.
                    if(!checkoutDir.exists()){
                        project.procRunFailLog("git", "-C", docusaurusDir.path, "clone", "https://git.example/templates/TouchlabDocusaurusOssTemplate.git")
                    }

                    checkoutDir
                }else{
                    project.rootProject.file(sourcePath)
                }

                val destinationDir = extension.destination.get()

                val allCopied = mutableListOf<File>()

                recursiveCopy(sourceDir, destinationDir, allCopied)

            }
        }

        project.tasks.register("replaceValuesDocusaurus") { replaceValuesTask ->

            replaceValuesTask.group = GRADLE_TASK_GROUP_NAME

            replaceValuesTask.doLast {
                val destinationDir = extension.destination.get()

                val docsDir = File(destinationDir, "docs")
                recursiveReplace(docsDir, project)

                val srcPages = File(File(destinationDir, "src"), "pages")
                recursiveReplace(srcPages, project)
            }

        }
    }

    fun recursiveCopy(sourceDir: File, destDir: File, allCopied: MutableList<File>) {
        sourceDir.listFiles()?.forEach {
            val newFile = File(destDir, it.name)

            // Matching the destination path's suffix against MATCHING_FILES excludes those entries
            // and, for directories, everything under them.
            if (MATCHING_FILES.none { s -> newFile.path.endsWith(s) }) {

                if (it.isDirectory) {
                    if (!newFile.exists())
                        newFile.mkdirs()
                    recursiveCopy(it, newFile, allCopied)
                } else {
                    // Files already in the destination are overwritten.
                    FileUtils.copyFile(it, newFile)
                    allCopied.add(newFile)
                }
            }
        }
    }

    fun recursiveReplace(docsDir: File, project: Project) {
        docsDir.listFiles()?.forEach { f ->
            if (f.isDirectory) {
                recursiveReplace(f, project)
            } else {
                val mdPath = f.toPath()
                val lastModified = Files.getLastModifiedTime(mdPath)

                val fileTypeName = f.name.lowercase(Locale.ROOT).trim()

                // Only .md and .mdx names are rewritten, matched case-insensitively and ignoring
                // surrounding spaces; other files are left alone.
                if (fileTypeName.endsWith(".md") || fileTypeName.endsWith(".mdx")) {

                    var mdFileText = f.readText()

                    // For example, a property named version with value 1.2 turns each {{version}}
                    // into 1.2, and a null value becomes an empty string.
                    project.properties.keys.forEach { key ->
                        val keyTemplate = "{{$key}}"
                        val value = project.properties[key]?.toString() ?: ""

                        mdFileText = mdFileText.replace(keyTemplate, value)

                    }

                    f.writeText(mdFileText)

                    //restore the original last modified time
                    Files.setLastModifiedTime(mdPath, lastModified)

                }
            }
        }
    }
}

// Template entries that are never copied into the destination
val MATCHING_FILES = listOf(".git", ".gitignore", "blog", "docs", "websitedeploy.yml", "touchlabconfig.js")

const val GRADLE_TASK_GROUP_NAME = "DocusaurusOssTemplate"
const val EXTENSION_NAME = "docusaurusOss"

/**
 * Runs a command with stderr merged into stdout, passing each output line with its 1-based number
 * to the callback.
 */
fun procRun(params: Array<out String>, processLines: (String, Int) -> Unit){
    val process = ProcessBuilder(*params)
        .redirectErrorStream(true)
        .start()

    val streamReader = InputStreamReader(process.inputStream)
    val bufferedReader = BufferedReader(streamReader)

    var lineCount = 1
    bufferedReader.forEachLine { line->
        processLines(line, lineCount)
        lineCount++
    }
    bufferedReader.close()

    // The output is fully read before waiting, and a nonzero exit raises GradleException naming
    // the command.
    val returnValue = process.waitFor()

    if (returnValue != 0) {
        throw GradleException("Process failed: ${params.joinToString(" ")}")
    }
}

/**
 * Collects the command's output; on failure, the lines gathered so far are logged as errors before
 * the exception is rethrown.
 */
fun Project.procRunFailLog(vararg params: String): List<String> {

    val output = mutableListOf<String>()

    try {
        logger.info("Project.procRunFailLog: ${params.joinToString(" ")}")

        procRun(params){line, _ ->
            output.add(line)
        }

    } catch (e: Exception) {
        output.forEach { line ->
            logger.error("error: $line")
        }
        throw e
    }

    return output
}

/**
 * Looks only in the root project's extra properties, returning the value's string form or null
 * when the name is absent.
 */
fun Project.findStringProperty(name: String): String? {

    val ext = rootProject.extensions.getByType(ExtraPropertiesExtension::class.java)

    if (ext.has(name)) {
        return ext.get(name).toString()
    } else {
        return null
    }
}
