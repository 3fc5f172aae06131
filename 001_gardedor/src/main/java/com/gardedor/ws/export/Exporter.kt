/*
 * Generates Java source skeletons for the custom formatters named by FormattedRule objects and
 * writes them into a Gradle or Maven source folder. exportFormatters skips rules with no formatter
 * and keeps one rule per distinct formatter. It then groups the generated methods by package and
 * class and writes one .java file per class. Each generated method unpacks an Object[] holding the
 * receiver and boxed arguments, and returns a placeholder string.
 */
package com.gardedor.ws.export

import com.gardedor.common.rules.FormattedRule
import com.gardedor.ws.service.severe

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.PrintWriter

import org.objectweb.asm.Type
import org.objectweb.asm.commons.Method

object Exporter{

    /**
     * Maps ASM primitive types to wrapper class names so that the generated casts from Object
     * compile. Other types use className, for example "int[]" for an int array.
     */
    private fun getBoxedType(t:Type):String = when{
        t == Type.BYTE_TYPE -> "java.lang.Byte"
        t == Type.CHAR_TYPE -> "java.lang.Character"
        t == Type.SHORT_TYPE -> "java.lang.Short"
        t == Type.INT_TYPE -> "java.lang.Integer"
        t == Type.LONG_TYPE -> "java.lang.Long"
        t == Type.BOOLEAN_TYPE -> "java.lang.Boolean"
        t == Type.DOUBLE_TYPE -> "java.lang.Double"
        t == Type.FLOAT_TYPE -> "java.lang.Float"
        else -> t.className
    }

    @Throws(FileNotFoundException::class)
    fun exportToGradle(dir:File, methods:List<FormattedRule>):Boolean{
        // A null source folder from project creation means nothing is exported and false is
        // returned.
        val src = createGradleProject(dir)
        if(src == null) return false

        return exportFormatters(src, methods)
    }

    fun exportToMaven(dir:File, methods:List<FormattedRule>):Boolean{
        val src = createMavenProject(dir)
        if(src == null) return false

        return exportFormatters(src, methods)
    }

    internal fun exportFormatters(dir:File, methods:List<FormattedRule>):Boolean{
        val formatters = mutableMapOf<String, MutableList<String>>()
        val uniqueFormattedRules = mutableListOf<FormattedRule>()

        methods.filter { it.formatter != null }.forEach{
            // Duplicates are decided by equalsCustomFormatter, and the first matching rule is the
            // one kept.
            val found = uniqueFormattedRules.any { fr -> fr.equalsCustomFormatter(it) }
            if(!found) uniqueFormattedRules.add(it)
        }

        uniqueFormattedRules.forEach { msi ->
            val formatterParts = msi.formatter!!.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // The formatter is a dotted name that ends in a class and a method. For
            // "com.acme.Fmt.format" the class is "Fmt" and the method is "format", and the loop
            // below makes sb "com.acme.". A name with fewer than two parts fails on this index.
            val formatterClass = formatterParts[formatterParts.size-2]
            val formatterMethod = formatterParts[formatterParts.size-1]

            val sb = StringBuilder()
            for(i in 0 until formatterParts.size-2){
                sb.append(formatterParts[i]).append(".")
            }


            val pdir = File(dir.absolutePath+File.separator + sb.toString().replace(".", File.separator))
            pdir.mkdirs()

            // key: "<package with trailing dot>-<class name>"
            val formatterPath = "$sb-$formatterClass"
            // For "com.acme.Fmt.format" the key is "com.acme.-Fmt". The local methods hides the
            // parameter and collects the source text for that one class.
            val methods = formatters.getOrPut(formatterPath, {mutableListOf()})

            val arguments = mutableListOf<String>()
            // params[0] is always the receiver, so the arguments start at index 1.
            arguments.add("Object _this = params[0];")
            var i = 1
            // Parses pattern as a method declaration. For "void f(int, long)" this yields arg1 as
            // java.lang.Integer from params[1] and arg2 as java.lang.Long from params[2].
            val m = Method.getMethod(msi.pattern, true)
            m.argumentTypes.forEach{ argType ->
                val bt = getBoxedType(argType)
                arguments.add("$bt arg$i = ($bt)params[$i];")
                i++
            }

            val mcode = generateFormatterMethod(formatterMethod, arguments)

            // Identical generated text is added only once, so two rules with the same signature
            // share one method.
            if(!methods.contains(mcode)) methods.add(mcode)
        }

        formatters.keys.forEach{ cl ->
            val sp = cl.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val sb = StringBuilder()
            // Drops the trailing dot from the package part of the key.
            sb.append("package ").append(sp[0].substring(0, sp[0].length-1)).append(";\n\n")
            sb.append("public class ").append(sp[1]).append(" {\n\n")
            sb.append("\tprivate static final char SEPARATOR = 0x1E;\n\n")

            formatters[cl]?.forEach {
                sb.append(it)
            }

            sb.append("\n}\n")

            try {
                // The trailing dot of the package becomes a separator, so "com.acme." plus "Fmt"
                // gives com/acme/Fmt.java under dir. An existing file there is overwritten.
                val fos = FileOutputStream(dir.absolutePath + File.separator + sp[0].replace(".", File.separator) + sp[1] + ".java")
                val pw = PrintWriter(fos)
                pw.print(sb.toString())
                pw.close()
            } catch (ex: FileNotFoundException) {
                severe(ex)
                // Stops at the first file that cannot be opened, and files already written stay in
                // place.
                return false
            }
        }

        return true
    }

    private fun generateFormatterMethod(methodName:String, parameters:List<String>):String{
        val sb = StringBuilder()

        sb.append("\tpublic static String ").append(methodName).append("(Object[] params){\n")

        sb.append("\t\t try {\n")

        parameters.forEach{
            sb.append("\t\t\t").append(it).append("\n")
        }

        sb.append("\n\t\t\t // TODO Auto-generated method stub \n")
        // Placeholder body in which keys and values alternate, each joined by SEPARATOR.
        sb.append("\n\t\t\t return \"Key1\"+SEPARATOR+\"Value1\"\n\t\t\t\t+SEPARATOR+\"Key2\"+SEPARATOR+\"Value2\";\n")
        sb.append("\t\t} catch(Throwable t){\n")
        // Any error inside the generated method turns into "Exception", then SEPARATOR, then the
        // message.
        sb.append("\t\t\t return \"Exception\"+SEPARATOR+t.getMessage();\n")
        sb.append("\t\t}\n")

        sb.append("\t}\n\n")

        return sb.toString()
    }
}
