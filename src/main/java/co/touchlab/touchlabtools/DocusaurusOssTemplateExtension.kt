/*
 * Holds the configurable destination directory for the template copy.
 */
package co.touchlab.touchlabtools

import java.io.File

import org.gradle.api.provider.Property

interface DocusaurusOssTemplateExtension {
    val destination: Property<File>
}
