/*
 * Checks the docusaurus template plugin by building throwaway projects in a JUnit temporary folder
 * through runBuild, then reading the files the two tasks leave behind. Most tests lay out a
 * template under template and a site project under site, so the default destination is
 * site/website.
 */
package co.touchlab.touchlabtools

import java.io.File

import org.gradle.api.GradleException
import org.gradle.api.internal.TaskInternal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DocusaurusOssTemplatePluginTest {
    @TempDir
    lateinit var dir: File

    /**
     * Creates any missing parent folders first and returns the written file, so callers can chain
     * on it.
     */
    private fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    private fun files(root: File) = root.walk().filter { it.isFile }.map { it.relativeTo(root).path }.toSet()

    private val website get() = File(dir, "site/website")

    @Test
    fun `applying the plugin by id adds the extension and the tasks`() {
        // No tasks are named, so only applying the plugin is checked; the default destination is
        // the website folder under the project root.
        val project = runBuild(dir.path)
        val extension = project.extensions.getByName(EXTENSION_NAME) as DocusaurusOssTemplateExtension
        assertEquals(File(project.rootDir, "website"), extension.destination.get())
        val update = project.tasks.getByName("updateDocusaurus") as TaskInternal
        assertEquals(GRADLE_TASK_GROUP_NAME, update.group)
        assertEquals(GRADLE_TASK_GROUP_NAME, project.tasks.getByName("replaceValuesDocusaurus").group)
        // The update task must never count as up to date, so it runs on every build.
        assertFalse(update.outputs.upToDateSpec.isSatisfiedBy(update))
    }

    @Test
    fun `updateDocusaurus copies a local template less the skipped entries`() {
        // The template holds both kept and skipped entries; only docusaurus.config.js and
        // src/pages/index.md are expected to arrive.
        listOf(".gitignore", "blog/a.md", "docs/a.md", "myblog/a.md", "websitedeploy.yml", "touchlabconfig.js",
            "docusaurus.config.js", "src/pages/index.md").forEach { write("template/$it", "new") }
        write("site/website/docusaurus.config.js", "old")
        write("site/website/own.txt", "own")
        runBuild("$dir/site", "-PDOCUSAURUS_SOURCE_PATH=../template", "updateDocusaurus")
        assertEquals(setOf("docusaurus.config.js", "own.txt", "src/pages/index.md"), files(website))
        assertEquals("new", File(website, "docusaurus.config.js").readText())
    }

    @Test
    fun `updateDocusaurus clones the template repository once when no source path is set`() {
        runBuild("$dir/site", "-PDOCUSAURUS_SOURCE_PATH=", "updateDocusaurus")
        assertEquals(setOf("docusaurus.config.js", "src/pages/index.md"), files(website))
        val checkout = File(dir, "site/build/docusauruspath/TouchlabDocusaurusOssTemplate")
        File(checkout, "added.js").writeText("added")
        // This second run passes no source path; added.js reaching the website shows the existing
        // checkout is reused rather than cloned again.
        runBuild("$dir/site", "updateDocusaurus")
        assertEquals("added", File(website, "added.js").readText())
    }

    @Test
    fun `a failing clone fails the task`() {
        // A plain file where the checkout folder belongs makes the git call fail, and that failure
        // must surface as a GradleException naming the git command.
        write("site/build/docusauruspath", "")
        val e = assertThrows<GradleException> { runBuild("$dir/site", "updateDocusaurus") }
        assertTrue(e.message!!.startsWith("Process failed: git -C "))
    }

    @Test
    fun `replaceValuesDocusaurus fills keys in md and mdx files under docs and src pages`() {
        val text = "{{name}} {{version}} {{key}} {{extra}} {{description}}"
        val files = listOf("docs/a.md", "docs/sub/b.MDX", "src/pages/c.mdx", "docs/d.txt", "blog/e.md")
            .map { write("site/website/$it", text).apply { setLastModified(1_000_000_000_000) } }
        val project = runBuild("$dir/site", "-Pversion=1.2", "-Pkey=value")
        // Set after the project is built but before the task runs, so values are read when the
        // task executes.
        project.extensions.extraProperties.set("extra", "x")
        project.runTasks(listOf("replaceValuesDocusaurus"))
        // Worked example: the placeholders become site, 1.2, value, x and an empty description,
        // hence the trailing space.
        val filled = "site 1.2 value x "
        assertEquals(listOf(filled, filled, filled, text, text), files.map { it.readText() })
        files.forEach { assertEquals(1_000_000_000_000, it.lastModified()) }
    }

    @Test
    fun `a destination set in the build is honoured by both tasks`() {
        write("template/src/pages/index.md", "{{name}}")
        val project = runBuild("$dir/site", "-PDOCUSAURUS_SOURCE_PATH=$dir/template")
        // The destination changes after the plugin applies, so both tasks must pick it up when
        // they run.
        project.extensions.getByType(DocusaurusOssTemplateExtension::class.java).destination.set(File(dir, "out"))
        project.runTasks(listOf("updateDocusaurus", "replaceValuesDocusaurus"))
        assertEquals("site", File(dir, "out/src/pages/index.md").readText())
    }
}
