/*
 * Writes a pom.xml with fixed coordinates and an empty dependencies element into the given
 * directory, then creates the same src/main/java tree through createSrcDirs. The POM is built as a
 * JDOM tree in which every element uses the POM default namespace, and the root declares the xsi
 * prefix that schemaLocation needs.
 */
package com.gardedor.ws.export

import com.gardedor.ws.service.severe
import java.io.File
import java.io.FileOutputStream
import org.jdom2.Document
import org.jdom2.Element
import org.jdom2.Namespace
import org.jdom2.output.Format
import org.jdom2.output.XMLOutputter

private fun mavenPom(dir: File)
{
    val fileName = "pom.xml"
    // Only the name of this File is used; the output path comes from dir.
    val pom = File(fileName)
    try {
        val outputStream = FileOutputStream(dir.absolutePath + File.separator + pom.name)

        val nsDefault = Namespace.getNamespace("http://maven.apache.org/POM/4.0.0")
        val root = Element("project", nsDefault)

        val ns2 = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")
        root.addNamespaceDeclaration(ns2)
        root.setAttribute("schemaLocation", "http://maven.apache.org/POM/4.0.0 http://maven.apache.org/maven-v4_0_0.xsd", ns2)

        // Each child is created in nsDefault so JDOM writes it without a prefix and without an
        // empty xmlns override.
        var e = Element("modelVersion", nsDefault)
        e.addContent("4.0.0")
        root.addContent(e)

        e = Element("groupId", nsDefault)
        e.addContent("org.gardedor")
        root.addContent(e)

        e = Element("artifactId", nsDefault)
        e.addContent("ext")
        root.addContent(e)

        e = Element("packaging", nsDefault)
        e.addContent("jar")
        root.addContent(e)

        e = Element("version", nsDefault)
        e.addContent("1.0-SNAPSHOT")
        root.addContent(e)

        e = Element("name", nsDefault)
        e.addContent("ext")
        root.addContent(e)

        e = Element("url", nsDefault)
        e.addContent("http://maven.apache.org")
        root.addContent(e)

        e = Element("dependencies", nsDefault)
        root.addContent(e)

        val xml = Document(root)
        val out = XMLOutputter(Format.getPrettyFormat())
        out.output(xml, outputStream)
        outputStream.close()
    }
    catch (tx: Throwable)
    {
        severe(null, tx)
    }
}

fun createMavenProject(dir: File) : File? {
    mavenPom(dir)
    return createSrcDirs(dir)
}
