/*
 * Runs text commands against methods of a target object. parse splits an argument array into
 * option values keyed by name and positional tokens under ARGUMENTS_KEY. run calls runInternal,
 * which finds the public @Command method matching the command name or an alias through getMethod
 * and getNames, fills each parameter, and returns the method with its values; run then invokes it.
 * Parameters are filled from the writer, from the optional Resolver, or from tokens converted by
 * getValue and getValueSingle. getHelp reads the same annotations to build CommandInfo entries
 * with usage text.
 */
package com.zalnoren.util.pcommands;

import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.File;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CommandParser {
	/**
	 * Lets callers supply values ahead of built-in conversion: a non-null result is used as is,
	 * except that NIL becomes null, and a null result falls through to the default handling.
	 */
	interface Resolver {
		<T> T resolve(Class<T> type, String value);

		<T> T resolveArray(Class<T> type, String[] value);

		String NIL = "<nil>";
	}

	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	/**
	 * Index-aligned with SIMPLE_TYPES so getWrapperType can map a primitive to its wrapper by
	 * position; both arrays must keep the same order.
	 */
	private static final Class<?>[] WRAPPER_TYPES = {
			Boolean.class, Character.class, Byte.class, Short.class,
			Integer.class, Long.class, Float.class, Double.class
	};
	private static final Class<?>[] SIMPLE_TYPES = {
			Boolean.TYPE, Character.TYPE, Byte.TYPE, Short.TYPE,
			Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE
	};
	/**
	 * Map key under which parse collects positional tokens; option keys are the argument text
	 * after '-'.
	 */
	private static final String ARGUMENTS_KEY = "____ARGUMENTS___";

	private CommandParser() {
	}

	/**
	 * Example: {"-v", "-n", "5", "file"} gives v=[null], n=["5"] and positional ["file"]. A null
	 * entry marks an option given without a value, and repeating an option appends to its list. A
	 * token counts as an option's value only if it does not start with '-', so "-n -5" leaves n
	 * valueless and reads "-5" as option "5". Null args give an empty map.
	 */
	static Map<String, List<String>> parse(String[] args) {
		final Map<String, List<String>> ret = new HashMap<String, List<String>>();
		for (int i = 0; args != null && i < args.length; i++) {
			String arg = args[i];
			String key;
			// check if it is options
			if (arg.length() > 0 && arg.charAt(0) == '-') {
				key = arg.substring(1);
				// a lone '-' is skipped
				if (key.length() == 0) {
					continue;
				}
				arg = null;
				// check for option value
				if (i < args.length - 1) {
					arg = args[i + 1];
					// if it is an option let move to next key
					if (arg.length() > 0 && arg.charAt(0) == '-') {
						arg = null;
					} else {
						// increase the counter of args since we consumed it
						i++;
					}
				}
			} else {
				key = ARGUMENTS_KEY;
			}
			// add the new value for the key/arguments
			List<String> x = ret.get(key);
			if (x == null) {
				x = new ArrayList<String>();
				ret.put(key, x);
			}
			x.add(arg);
		}
		return ret;
	}

	/**
	 * Works in two phases: finding the method and building its parameters runs with this class's
	 * own privileges, while the invocation is limited to the caller-supplied context acc.
	 * Unwrapping PrivilegedActionException rethrows the exception raised inside, so callers see
	 * the original failure. A null from runInternal means a message was already printed and
	 * nothing is invoked.
	 */
	static Object run(final Object obj, final PrintStream writer,
			final String command, final String[] args, final Resolver resolver,
			final AccessControlContext acc) throws Throwable {
		Object[] ret = null;
		try {
			ret = AccessController
					.doPrivileged(new PrivilegedExceptionAction<Object[]>() {
						public Object[] run() throws ArrayIndexOutOfBoundsException,
								IllegalArgumentException, NoSuchMethodException, SecurityException,
								InstantiationException, IllegalAccessException,
								InvocationTargetException {
							return runInternal(obj, writer, command, args,
									resolver);
						}
					});
		} catch (PrivilegedActionException e) {
			throw e.getCause();
		}
		if (null == ret) {
			return null;
		}
		final Method m = (Method) ret[0];
		final Object[] params = (Object[]) ret[1];
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				public Object run() throws IllegalAccessException, IllegalArgumentException,
						InvocationTargetException {
					return m.invoke(obj, params);
				}
			}, acc);
		} catch (PrivilegedActionException e) {
			throw e.getCause();
		}
	}

	/**
	 * Returns {method, parameter values} for run to invoke, or null after printing why to writer.
	 * The parsed map is consumed as parameters are filled: positional tokens are removed as used
	 * and each option's entry is dropped, so any keys left at the end are options no parameter
	 * declared.
	 */
	static Object[] runInternal(Object obj, final PrintStream writer,
			final String command, final String[] args, final Resolver resolver) throws ArrayIndexOutOfBoundsException,
			IllegalArgumentException,
			NoSuchMethodException, SecurityException, InstantiationException,
			IllegalAccessException, InvocationTargetException {
		final Method m = getMethod(obj.getClass(), command);
		if (null == m) {
			writer.println("Command not found: " + command);
			return null;
		}
		final Map<String, List<String>> arguments = parse(args);
		final Class<?>[] parameterTypes = m.getParameterTypes();
		final Object[] parameterValues = new Object[parameterTypes.length];
		final Annotation[][] parametersAnnotations = m
				.getParameterAnnotations();
		int argumentIndex = 0, last = parameterTypes.length - 1;
		for (int i = 0; i <= last; i++) {
			final Class<?> paramType = parameterTypes[i];
			// A PrintStream parameter receives the writer whatever annotations it carries.
			if (PrintStream.class.equals(paramType)) {
				parameterValues[i] = writer;
				continue;
			}
			final Annotation[] pAnnotations = parametersAnnotations[i];
			final Argument argument = getAnnotation(pAnnotations,
					Argument.class);
			final Option option = getAnnotation(pAnnotations, Option.class);
			// Unannotated parameters are requested from the resolver with a null value; without a
			// resolver they stay null.
			if (null == argument && null == option) {
				if (resolver != null) {
					parameterValues[i] = paramType.isArray() ? resolver.resolveArray(
							paramType, null) : resolver.resolve(paramType, null);
					if (Resolver.NIL.equals(parameterValues[i])) {
						parameterValues[i] = null;
					}
				}
				continue;
			}
			if (null != argument && null != option) {
				writer
						.println("The parameter #"
								+ i
								+ " of command '"
								+ command
								+ "' is both argument and option, which is not allowed");
				return null;
			}
			List<String> value = null;
			if (null != argument) {
				// 1-based count of argument parameters, used only in the error message.
				argumentIndex++;
				final List<String> xargs = arguments.get(ARGUMENTS_KEY);
				final boolean noArgs = xargs == null || xargs.isEmpty();
				if (noArgs && argument.required()) {
					writer.println("The argument #" + argumentIndex + " <"
							+ getDisplayType(paramType) + "> of command '"
							+ command + "' is required, but is not set");
					return null;
				}
				// For (@Argument String a, @Argument String[] rest) with tokens x y z, a gets x
				// through remove(0) and rest gets [y, z]. Here last means the method's last
				// parameter, not its last @Argument.
				if (!noArgs) {
					// If this is the **last** parameter we take all elements, otherwise only the leftmost element
					value = i == last ? xargs : Arrays.asList(new String[] { xargs
							.remove(0) });
				}
			}
			if (null != option) {
				value = arguments.get(option.name());
				// A contained null means the option appeared without a value; like an absent
				// option, it falls back to def.
				if (value == null || value.contains(null)) {
					final String[] def = option.def();
					if (null != def && def.length > 0) {
						// A boolean option that was present gets its default inverted: def
						// {"false"} with -v given yields "true", while with -v absent it stays
						// "false".
						if (isBool(paramType)
								&& arguments.containsKey(option.name())) {
							for (int j = 0; j < def.length; j++) {
								def[j] = "true".equals(def[j]) ? "false"
										: "true";
							}
						}
						value = Arrays.asList(def);
					} else {
						value = Collections.emptyList();
					}
				}
				// Removing the entry marks the option as consumed for the leftover check below.
				arguments.remove(option.name());
			}
			// Parameters with no tokens get an empty array, which getValue turns into null for a
			// non-array type.
			final String[] aValue = value == null ? EMPTY_STRING_ARRAY : value
					.toArray(new String[value.size()]);
			parameterValues[i] = getValue(paramType, aValue, resolver);
		}
		arguments.remove(ARGUMENTS_KEY);
		if (!arguments.isEmpty()) {
			writer.println("WARN: ignored invalid option(s): "
					+ arguments.keySet());
		}
		m.setAccessible(true);
		return new Object[] { m, parameterValues };
	}

	/**
	 * Boolean arrays count as boolean too, so default inversion also applies to boolean[] and
	 * Boolean[] options.
	 */
	private static boolean isBool(Class<?> type) {
		if (type.isArray()) {
			type = type.getComponentType();
		}
		return Boolean.TYPE.equals(type) || Boolean.class.equals(type);
	}

	/**
	 * For an array type, a non-null resolver result is used; otherwise each token goes through
	 * getValueSingle into an array of the component type, so int[] with {"1", "0x2"} gives [1, 2].
	 * A non-array type uses only the first token and ignores any others.
	 */
	static Object getValue(Class<?> type, String[] value, Resolver resolver) throws ArrayIndexOutOfBoundsException,
			IllegalArgumentException, NoSuchMethodException, SecurityException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException {
		Object ret = null;
		if (type.isArray()) {
			if (resolver != null) {
				ret = resolver.resolveArray(type, value);
				if (null != ret) {
					return Resolver.NIL.equals(ret) ? null : ret;
				}
			}
			type = type.getComponentType();
			ret = Array.newInstance(type, value.length);
			for (int i = 0; i < value.length; i++) {
				Array.set(ret, i, getValueSingle(type, value[i], resolver));
			}
		} else {
			ret = getValueSingle(type, value.length > 0 ? value[0] : null,
					resolver);
		}
		return ret;
	}

	private static Class<?> getWrapperType(Class<?> type) {
		if (type.isPrimitive()) {
			for (int i = 0; i < WRAPPER_TYPES.length; i++) {
				if (SIMPLE_TYPES[i].equals(type)) {
					return WRAPPER_TYPES[i];
				}
			}
		}
		return type;
	}

	/**
	 * Checks in this order: resolver, then a null or NIL value, then String, File and Character.
	 * Byte and Integer are read with decode, so "0x1F" gives 31. Every other type uses a
	 * constructor taking one String on its wrapper, or on the type itself, e.g. Long("42"). A type
	 * without such a constructor raises NoSuchMethodException.
	 */
	static Object getValueSingle(Class<?> type, final String value,
			Resolver resolver) throws NoSuchMethodException,
			SecurityException, InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		if (null != resolver) {
			Object resolved = resolver.resolve(type, value);
			if (null != resolved) {
				return Resolver.NIL.equals(resolved) ? null : resolved;
			}
		}
		if (null == value || Resolver.NIL.equals(value)) {
			return null;
		}
		if (String.class.equals(type)) {
			return value;
		} else if (File.class.equals(type)) {
			return new File(value);
		} else if (Character.class.equals(type) || Character.TYPE.equals(type)) {
			if (value.length() != 1) {
				throw new IllegalArgumentException(
						"Expected character value, but got String: " + value);
			}
			return new Character(value.charAt(0));
		} else if (Number.class.isAssignableFrom(type) && value.length() == 0) {
			return null;
		} else if (Byte.class.equals(type) || Byte.TYPE.equals(type)) {
			return Byte.decode(value);
		} else if (Integer.class.equals(type) || Integer.TYPE.equals(type)) {
			return Integer.decode(value);
		}
		Class<?> wrapper = getWrapperType(type);
		return wrapper.getDeclaredConstructor(String.class).newInstance(value);
	}

	static Method getMethod(final Class<?> clazz, final String command) {
		final Method[] methods = clazz.getMethods();
		for (final Method m : methods) {
			final Command commandAnnotation = m.getAnnotation(Command.class);
			if (null == commandAnnotation) {
				continue;
			}
			List<String> names = getNames(m);
			if (names.contains(command)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Order matters: the hyphenated form comes first and help shows it as the command name.
	 * Example: a method listAllItems with no explicit name gives [list-all-items, listAllItems]
	 * plus any aliases not already present; a name with no capitals appears once.
	 */
	static List<String> getNames(final Method m) {
		final Command commandAnnotation = m.getAnnotation(Command.class);
		final List<String> names = new ArrayList<String>();
		String name = commandAnnotation.name();
		if (name == null || name.length() == 0) {
			name = m.getName();
		}
		names.add(fixCamelCase(name));
		if (!names.contains(name)) {
			names.add(name);
		}
		final String[] aliases = commandAnnotation.aliases();
		if (aliases != null) {
			for (String alias : aliases) {
				if (!names.contains(alias)) {
					names.add(alias);
				}
			}
		}
		return names;
	}

	/**
	 * Puts '-' before each run of capitals and lowercases them; when a run is followed by a
	 * lowercase letter, a '-' also goes before the run's last capital. Traced: getURLValue gives
	 * get-url-value, and listAll gives list-all.
	 */
	private static String fixCamelCase(String in) {
		StringBuilder ret = new StringBuilder(in.length());
		boolean prevIsUpper = false;
		for (char ch : in.toCharArray()) {
			if (Character.isUpperCase(ch)) {
				if (!prevIsUpper && ret.length() > 0) {
					ret.append('-');
				}
				prevIsUpper = true;
				ch = Character.toLowerCase(ch);
			} else {
				int pos = ret.length() - 1;
				if (prevIsUpper && pos > 0 && ret.length() > pos - 1
						&& ret.charAt(pos - 1) != '-') {
					ret.insert(pos, '-');
				}
				prevIsUpper = false;
			}
			ret.append(ch);
		}
		return ret.toString();
	}

	static CommandInfo[] getHelp(final Class<?> clazz) {
		final List<CommandInfo> ret = new ArrayList<CommandInfo>();
		final Method[] methods = clazz.getMethods();
		for (final Method m : methods) {
			CommandInfo nfo = getHelp(m);
			if (nfo != null) {
				ret.add(nfo);
			}
		}
		return ret.toArray(new CommandInfo[ret.size()]);
	}

	/**
	 * Unlike runInternal, a parameter marked as both argument and option raises an exception here
	 * instead of printing a message. Arguments and options are gathered as name/description pairs,
	 * with options appended after arguments, and that flat list goes to both usage and
	 * CommandInfo.
	 */
	private static CommandInfo getHelp(final Method m) {
		final Command commandAnnotation = m.getAnnotation(Command.class);
		if (null == commandAnnotation) {
			return null;
		}
		final List<String> names = getNames(m);
		final List<String> arguments = new ArrayList<String>(), options = new ArrayList<String>();
		final Class<?>[] parameterTypes = m.getParameterTypes();
		final Annotation[][] parametersAnnotations = m
				.getParameterAnnotations();
		int i = 0;
		for (final Class<?> c : parameterTypes) {
			final Annotation[] pAnnotations = parametersAnnotations[i++];
			final Argument argument = getAnnotation(pAnnotations,
					Argument.class);
			final Option option = getAnnotation(pAnnotations, Option.class);
			if (null == argument && null == option) {
				continue;
			}
			if (null != argument && null != option) {
				throw new IllegalArgumentException(
						"The parameter #"
								+ i
								+ " of command "
								+ names.get(0)
								+ " is both argument and option, which is not allowed");
			}
			String pType = getDisplayType(c);
			getArgumentHelp(arguments, argument, pType);
			getOptionHelp(options, c, option, pType);
		}
		arguments.addAll(options);
		return new CommandInfo(names.toArray(new String[names.size()]), usage(
				names.get(0), arguments, commandAnnotation.description()),
				arguments.toArray(new String[arguments.size()]));
	}

	/**
	 * Takes every even index of the pair list, which holds the display names: a command list with
	 * a required String argument and a boolean option all gives "description\nUsage: list <String>
	 * [-all]".
	 */
	private static String usage(String name, List<String> args,
			String description) {
		StringBuilder usage = new StringBuilder().append(description)
				.append("\nUsage: ").append(name);
		for (int i = 0; i < args.size(); i += 2) {
			usage.append(' ').append(args.get(i));
		}
		return usage.toString();
	}

	/**
	 * java.lang.String[] becomes String[]; a nested class keeps the '$' part that getName returns.
	 */
	private static String getDisplayType(final Class<?> c) {
		Class<?> pTypeClass = c;
		if (pTypeClass.isArray()) {
			pTypeClass = pTypeClass.getComponentType();
		}
		String pType = pTypeClass.getName();
		int idx = pType.lastIndexOf('.');
		if (idx != -1) {
			pType = pType.substring(idx + 1);
		}
		if (c.isArray()) {
			pType += "[]";
		}
		return pType;
	}

	/**
	 * Only boolean or Boolean shows no value placeholder, as in [-all]; other types show one, as
	 * in [-n <int>].
	 */
	private static void getOptionHelp(final List<String> options,
			final Class<?> c, final Option option, String pType) {
		if (null != option) {
			final boolean isBool = Boolean.class.equals(c)
					|| Boolean.TYPE.equals(c);
			final String pName;
			if (isBool) {
				pName = '[' + "-" + option.name() + ']';
			} else {
				pName = '[' + "-" + option.name() + ' ' + '<' + pType + '>'
						+ ']';
			}
			options.add(pName);
			options.add(option.description());
		}
	}

	/**
	 * Required arguments display as <Type>, optional ones as [Type].
	 */
	private static void getArgumentHelp(final List<String> arguments,
			final Argument argument, String pType) {
		String pName = null;
		if (null != argument) {
			if (argument.required()) {
				pName = '<' + pType + '>';
			} else {
				pName = '[' + pType + ']';
			}
			arguments.add(pName);
			arguments.add(argument.description());
		}
	}

	/**
	 * Matches the exact annotation type and returns null for a null array or when none matches.
	 */
	@SuppressWarnings("unchecked")
	private static <A extends Annotation> A getAnnotation(
			Annotation[] annotations, Class<A> annotationClass) {
		if (null != annotations) {
			for (Annotation annotation : annotations) {
				if (annotation.annotationType().equals(annotationClass)) {
					return (A) annotation;
				}
			}
		}
		return null;
	}
}
