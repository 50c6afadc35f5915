package co.touchlab.touchlabtools

import java.io.File
import java.nio.file.Files
import java.util.Locale

import org.apache.commons.io.FileUtils
import org.gradle.api.Plugin
import org.gradle.api.Project

class DocusaurusOssTemplatePlugin : Plugin<Project> {

    override fun apply(project: Project) {

        val extension = project.extensions.create(
            EXTENSION_NAME,
            DocusaurusOssTemplateExtension::class.java
        )

        extension.destination.convention(
            File(
                project.rootProject.projectDir,
                "website"
            )
        )

        project.tasks.register("updateDocusaurus") { updateDocusaurusTask ->
            updateDocusaurusTask.group = GRADLE_TASK_GROUP_NAME

            // Never up to date, so Gradle reruns the copy every time.
            updateDocusaurusTask.outputs.upToDateWhen { false }

            updateDocusaurusTask.doLast {

                val sourcePath = project.findStringProperty("DOCUSAURUS_SOURCE_PATH")

                // A missing or empty DOCUSAURUS_SOURCE_PATH falls back to a clone of the template
                // under build/docusauruspath.
                val sourceDir = if (sourcePath.isNullOrEmpty()) {
                    val docusaurusDir = File(project.rootProject.projectDir, "build/docusauruspath")
                    docusaurusDir.mkdirs()

                    val sourceDirName = File(docusaurusDir, "TouchlabDocusaurusOssTemplate")
                    // An existing checkout is reused as is and never pulled.
                    if(!sourceDirName.exists()){
                        project.procRunFailLog("git", "-C", docusaurusDir.path, "clone", "https://git.example/templates/TouchlabDocusaurusOssTemplate.git")
                    }

                    sourceDirName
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
        // listFiles returns null for a missing or non-directory source, so nothing is copied.
        sourceDir.listFiles()?.forEach {
            val newFile = File(destDir, it.name)

            // Matches on the path suffix, so "website/myblog" is skipped like "blog". Skipped
            // directories are not descended.
            if (MATCHING_FILES.none { s -> newFile.path.endsWith(s) }) {

                if (it.isDirectory) {
                    if (!newFile.exists())
                        newFile.mkdirs()
                    recursiveCopy(it, newFile, allCopied)
                } else {
                    // Overwrites existing files. Destination files absent from the source stay.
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
                // Read before rewriting so the timestamp can be put back.
                val lastModified = Files.getLastModifiedTime(mdPath)

                val fileTypeName = f.name.lowercase(Locale.ROOT).trim()

                if (fileTypeName.endsWith(".md") || fileTypeName.endsWith(".mdx")) {

                    var mdFileText = f.readText()

                    // Every project property key is substituted, e.g. version=1.2 turns
                    // "{{version}}" into "1.2". A null value becomes an empty string.
                    project.properties.keys.forEach { key ->
                        val keyTemplate = "{{$key}}"
                        val value = (project.properties[key]?.toString()) ?: ""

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
