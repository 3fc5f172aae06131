/*
 * Writes a build.gradle with the java plugin, mavenLocal and jcenter repositories and no
 * dependencies into a directory, then creates src/main/java there and returns that java directory.
 */
package com.gardedor.ws.export

import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter

private fun gradleBuild(dir: File) {
    val fileName = "build.gradle"
    val sb = StringBuilder()
    sb.append("\napply plugin: 'java'\n")
    sb.append("\nrepositories {\n\t mavenLocal()\n\t jcenter()\n}")
    sb.append("\ndependencies {\n\n}\n")
    val fos = FileOutputStream(dir.absolutePath + File.separator + fileName)
    val pw = PrintWriter(fos)
    pw.print(sb.toString())
    pw.close()
}

fun createSrcDirs(dir: File): File? {
    val src = File(dir.absolutePath + File.separator + "src")
    // mkdir fails if the directory already exists, so a pre-existing src, main or java yields
    // null.
    if (!src.mkdir()) {
        return null
    }
    val main = File(src.absolutePath + File.separator + "main")
    if (!main.mkdir()) {
        return null
    }
    val java = File(main.absolutePath + File.separator + "java")
    if (!java.mkdir()) {
        return null
    }
    return java
}

fun createGradleProject(dir: File): File? {
    gradleBuild(dir)
    return createSrcDirs(dir)
}
