/*
 * Creates a Maven project skeleton by writing a pretty-printed pom.xml, built with JDOM2 under the
 * POM 4.0.0 namespace, and then calling createSrcDirs from the Gradle export to make
 * src/main/java. The POM has fixed coordinates and an empty dependencies element. Failures while
 * writing the POM are logged and swallowed, so the directory layout is still attempted afterwards.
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

private fun mavenPom(dir: File) {
    val fileName = "pom.xml"
    // Only the name of this File is used; the output path is built from dir.
    val pom = File(fileName)
    try {
        val outputStream = FileOutputStream(dir.absolutePath + File.separator + pom.name)
        val nsDefault = Namespace.getNamespace("http://maven.apache.org/POM/4.0.0")
        val root = Element("project", nsDefault)
        // schemaLocation belongs to the xsi namespace, so that prefix is declared on the root
        // before the attribute uses it.
        val ns2 = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")
        root.addNamespaceDeclaration(ns2)
        root.setAttribute("schemaLocation", "http://maven.apache.org/POM/4.0.0 " + "http://maven.apache.org/maven-v4_0_0.xsd", ns2)
        val mv = Element("modelVersion", nsDefault)
        mv.addContent("4.0.0")
        root.addContent(mv)
        val gid = Element("groupId", nsDefault)
        gid.addContent("org.gardedor")
        root.addContent(gid)
        val aid = Element("artifactId", nsDefault)
        aid.addContent("ext")
        root.addContent(aid)
        val pack = Element("packaging", nsDefault)
        pack.addContent("jar")
        root.addContent(pack)
        val ver = Element("version", nsDefault)
        ver.addContent("1.0-SNAPSHOT")
        root.addContent(ver)
        val name = Element("name", nsDefault)
        name.addContent("ext")
        root.addContent(name)
        val url = Element("url", nsDefault)
        url.addContent("http://maven.apache.org")
        root.addContent(url)
        val deps = Element("dependencies", nsDefault)
        root.addContent(deps)
        val xml = Document(root)
        val out = XMLOutputter(Format.getPrettyFormat())
        out.output(xml, outputStream)
        outputStream.close()
    } catch (tx: Throwable) {
        severe(tx = tx)
    }
}

fun createMavenProject(dir: File): File? {
    mavenPom(dir)
    return createSrcDirs(dir)
}
