/*
 * Drives the plugin without a Gradle run: runBuild makes a test project, applies the plugin, sets
 * properties and calls task actions in the given order.
 */
package co.touchlab.touchlabtools

import java.io.File

import groovy.lang.MissingPropertyException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

// The start: Gradle's part for a build at a folder, as no gradle program is here.
// Arguments: <folder> [-Pkey=value ...] [task ...]; the tasks' actions run in order.
fun runBuild(vararg args: String): Project {
    val dir = File(args[0]).absoluteFile
    // The project is named after its folder, which is where the filled name value comes from in
    // the tests.
    val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name)
        .withGradleUserHomeDir(File(dir, ".gradle")).build()
    project.pluginManager.apply("co.touchlab.touchlabtools.docusaurusosstemplate")
    val (properties, taskNames) = args.drop(1).partition { it.startsWith("-P") }
    // The limit of two keeps any further equals signs in the value, and a bare -PKEY= yields an
    // empty value.
    properties.map { it.removePrefix("-P").split("=", limit = 2) }.forEach { (key, value) ->
        // As Gradle does: the project's own property where it has one, an extra property otherwise.
        try {
            project.setProperty(key, value)
        } catch (e: MissingPropertyException) {
            project.extensions.extraProperties.set(key, value)
        }
    }
    project.runTasks(taskNames)
    return project
}

fun Project.runTasks(taskNames: List<String>) =
    taskNames.map(tasks::getByName).forEach { task -> task.actions.forEach { it.execute(task) } }

fun main(args: Array<String>) {
    runBuild(*args)
}
