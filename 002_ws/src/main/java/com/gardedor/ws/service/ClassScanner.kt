/*
 * Collects, with ASM, the dotted names of JAR methods that take an Object array and return a
 * String. scanJarForFormatters feeds each .class entry to a Visitor that appends matches to one
 * shared list. visit sets the class name before any visitMethod call uses it.
 */
package com.gardedor.ws.service

import java.io.InputStream
import java.net.URL
import java.net.URLClassLoader
import java.util.jar.JarFile
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * This is the JVM descriptor for (Object[]) -> String and is compared exactly, so a varargs Object
 * parameter matches too.
 */
private const val FORMATTER_METHOD_SIGNATURE = "([Ljava/lang/Object;)Ljava/lang/String;"

class ClassScanner {
    fun scanJarForFormatters(jarPath: String): List<String> {
        val formatters = mutableListOf<String>()

        val urls = arrayOf(URL("jar:file:$jarPath!/"))
        val cl = URLClassLoader.newInstance(urls)

        JarFile(jarPath).entries().iterator().forEach({ entry ->
            if (!entry.isDirectory && entry.name.endsWith(".class")) {
                var inputStream: InputStream? = null
                try {
                    inputStream = cl.getResourceAsStream(entry.name)
                    val cr = ClassReader(inputStream)
                    val cw = ClassWriter(cr, ClassWriter.COMPUTE_MAXS)
                    val cv = Visitor(Opcodes.ASM8, cw, formatters)
                    cr.accept(cv, ClassReader.SKIP_DEBUG)
                } catch (ex: Throwable){
                    severe(throwable = ex)
                } finally {
                    // The stream is closed in finally whether parsing succeeds or fails.
                    inputStream?.close()
                }
            }
        })

        return formatters
    }

    /**
     * Forwards each event to the wrapped visitor while noting qualifying methods in the caller's
     * list.
     */
    private class Visitor(api: Int, cv: ClassVisitor, val formatters: MutableList<String>): ClassVisitor(api, cv), Opcodes {
        private var className: String? = null

        override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<out String>?) {
            className = name
            cv.visit(version, access, name, signature, superName, interfaces)
        }

        override fun visitMethod(
            access: Int,
            name: String,
            desc: String,
            signature: String?,
            exceptions: Array<out String>?
        ): MethodVisitor {
            // Adding ACC_FINAL makes the masked flags nonzero and rejects the method, while a
            // public instance method passes.
            val mv = cv.visitMethod(access, name, desc, signature, exceptions)

            // Only methods whose access flags are limited to public/static qualify
            if (name != "<clinit>" && name != "<init>" && (access and (Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC).inv()) == 0 && desc == FORMATTER_METHOD_SIGNATURE) {
                // The internal name com/x/Fmt with method fmt gives com.x.Fmt.fmt.
                formatters.add("${className!!.replace("/", ".")}.$name")
            }

            return mv
        }
    }
}
