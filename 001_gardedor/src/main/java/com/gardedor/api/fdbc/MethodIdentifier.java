/*
 * Holds a method's name, its JVM descriptor and a readable form, all derived through ASM's Method.
 * It can be built from a name plus an internal descriptor, which is checked first, or from a
 * Java-style declaration string parsed by ASM. Both paths store the name and descriptor in the
 * same way. They differ only in how the readable text is made.
 */
package com.gardedor.api.fdbc;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MethodIdentifier {

	private final String name;
	private final String signature;
	private final String humanReadable;

	public MethodIdentifier(final String methodName, final String methodInternalSignature) {

		// Null, empty and whitespace-only names and descriptors are rejected before any parsing.
		Objects.requireNonNull(methodName, "Method name cannot be null.");
		if (methodName.trim().isEmpty()) {
			throw new IllegalArgumentException("Method name cannot be empty.");
		}

		Objects.requireNonNull(methodInternalSignature, "Method signature cannot be null.");
		if (methodInternalSignature.trim().isEmpty()) {
			throw new IllegalArgumentException("Method signature cannot be empty.");
		}
		if (!isInternalSignatureValid(methodInternalSignature)) {
			throw new IllegalArgumentException("Invalid method signature.");
		}

		// Method.toString joins the name and descriptor, so name "foo" with "(I)V" gives
		// "foo(I)V".
		final Method m = new Method(methodName, methodInternalSignature);
		this.name = m.getName();
		this.signature = m.getDescriptor();
		this.humanReadable = m.toString();

	}

	public MethodIdentifier(final String method) {

		// Parses a declaration such as "void foo(int)" into a name and descriptor.
		final Method m = Method.getMethod(method);
		this.name = m.getName();
		this.signature = m.getDescriptor();
		this.humanReadable = readable(m);

	}

	private boolean isInternalSignatureValid(final String signature) {
		// The argument part may be empty and the return part may not, so "()V" and
		// "(Ljava/lang/String;)V" match, while "()" does not. This pattern always has two groups,
		// so the count test only restates the structure.
		final Pattern p = Pattern.compile("^\\(([\\[;/\\w]*)\\)([\\[;/\\w]+)$");
		final Matcher m = p.matcher(signature.trim());
		if (m.matches() && 2 == m.groupCount()) {
			// parsing fails with an exception on a malformed descriptor
			Type.getArgumentTypes(signature);
			Type.getReturnType(signature);
			return true;
		} else {
			return false;
		}

	}

	private String readable(final Method m) {

		// Builds "returnType name(arg,arg)" with no space after commas, such as "void
		// foo(int,java.lang.String)".
		final StringBuilder sb = new StringBuilder(m.getReturnType().getClassName());
		sb.append(" ").append(m.getName()).append("(");
		for (int i = 0; i < m.getArgumentTypes().length; i++) {
			final Type t = m.getArgumentTypes()[i];
			if (i > 0) {
				sb.append(",");
			}
			final String className = t.getClassName();
			// An argument class name containing a space stops the build and makes the method
			// return null.
			if (-1 != className.indexOf(' ')) {
				return null;
			}
			sb.append(className);
		}
		sb.append(")");
		return sb.toString();

	}

	public String getName() {
		return this.name;
	}

	public String getSignature() {
		return this.signature;
	}

	public String getHumanReadable() {
		return this.humanReadable;
	}

	@Override
	public String toString() {
		return this.humanReadable;
	}

}
