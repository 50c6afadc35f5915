@file:JvmName("DocusaurusOssTemplatePluginKt")

package co.touchlab.touchlabtools

import java.io.BufferedReader
import java.io.InputStreamReader

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.plugins.ExtraPropertiesExtension

// Template entries that are never copied into the destination
val MATCHING_FILES = listOf(".git", ".gitignore", "blog", "docs", "websitedeploy.yml", "touchlabconfig.js")

const val GRADLE_TASK_GROUP_NAME = "DocusaurusOssTemplate"
const val EXTENSION_NAME = "docusaurusOss"

fun procRun(params: Array<out String>, processLines: (String, Int) -> Unit){
    // Stderr is merged into stdout, so error output reaches processLines too.
    val process = ProcessBuilder(*params)
        .redirectErrorStream(true)
        .start()

    val streamReader = InputStreamReader(process.inputStream)
    val bufferedReader = BufferedReader(streamReader)

    var lineCount = 1
    // All output is drained before waitFor, so a full pipe cannot stall the child process.
    bufferedReader.forEachLine { line->
        processLines(line, lineCount)
        lineCount++
    }
    bufferedReader.close()

    val returnValue = process.waitFor()

    // Thrown only after every output line has been processed.
    if (returnValue != 0) {
        throw GradleException("Process failed: ${params.joinToString(" ")}")
    }
}

fun Project.procRunFailLog(vararg params: String): List<String> {

    val output = mutableListOf<String>()

    try {
        logger.info("Project.procRunFailLog: ${params.joinToString(" ")}")

        procRun(params){line, _ ->
            output.add(line)
        }

    } catch (e: java.lang.Exception) {
        // Captured output is logged only on failure. Success logs just the command at info level.
        output.forEach { line ->
            logger.error("error: $line")
        }
        throw e
    }

    return output
}

fun Project.findStringProperty(name: String): String? {

    // Only the root project's extra properties are checked. Values come back via toString.
    val ext = rootProject.extensions.getByType(ExtraPropertiesExtension::class.java)

    if (ext.has(name)) {
        return ext.get(name).toString()
    } else {
        return null
    }
}
