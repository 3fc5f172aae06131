/*
 * Scans a jar's class entries with ASM and collects, as dotted class-plus-method names, each
 * method that takes an Object array, returns a String and has no access flags beyond public and
 * static. Each entry is read through a URLClassLoader over the jar and streamed through Visitor,
 * which stores the class name in visit before visitMethod tests that class's methods.
 */
package com.gardedor.ws.misc

import com.gardedor.ws.service.severe
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import java.io.InputStream
import java.net.URL
import java.net.URLClassLoader
import java.util.jar.JarEntry
import java.util.jar.JarFile

class ClassScanner
{
	private val FORMATTER_METHOD_SIGNATURE = "([Ljava/lang/Object;)Ljava/lang/String;"

	fun scanJarForFormatters(jarPath: String): List<String>
	{
		val formatters = ArrayList<String>()

		val urls = arrayOf(URL("jar:file:$jarPath!/"))
		val cl = URLClassLoader.newInstance(urls)
		val jar = JarFile(jarPath)

		val enums = jar.entries()
		while (enums.hasMoreElements())
		{
			val entry = enums.nextElement() as JarEntry

			// A failing entry is logged and scanning continues with the next one.
			if (!entry.isDirectory && entry.name.endsWith(".class"))
			{
				var input: InputStream? = null
				try
				{
					input = cl.getResourceAsStream(entry.name)
					val cr = ClassReader(input)
					// The writer only receives forwarded events; its output bytes are never used.
					val cw = ClassWriter(cr, ClassWriter.COMPUTE_MAXS)
					val tracer = Visitor(Opcodes.ASM7, cw, formatters)
					cr.accept(tracer, ClassReader.SKIP_DEBUG)
				}
				catch (th: Throwable)
				{
					severe(throwable = th)
				}
				finally
				{
					input?.close()
				}
			}
		}

		return formatters
	}

	inner class Visitor(api: Int, classVisitor: ClassVisitor, private val formatters: MutableList<String>) : ClassVisitor(api, classVisitor), Opcodes
	{
		private var className: String? = null

		override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<String>?)
		{
			// ASM calls visit before any visitMethod, which relies on this value with !!.
			className = name
			cv.visit(version, access, name, signature, superName, interfaces)
		}

		override fun visitMethod(access: Int, name: String, desc: String,
								 signature: String?, exceptions: Array<String>?): MethodVisitor
		{
			val mv = cv.visitMethod(access, name, desc, signature, exceptions)

			//skip constructors and static initializers
			if ("<clinit>" == name || "<init>" == name)
				return mv

			//skip methods with modifiers other than public/static and descriptors other than (Object[]) -> String
			if (access and 9.inv() != 0)
				return mv
			if (FORMATTER_METHOD_SIGNATURE != desc)
				return mv

			// Internal name "com/a/Fmt" with method "fmt" becomes "com.a.Fmt.fmt".
			formatters.add("${className!!.replace("/".toRegex(), ".")}.$name")

			return mv
		}
	}
}
