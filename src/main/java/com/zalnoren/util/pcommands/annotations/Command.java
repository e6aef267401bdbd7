package com.zalnoren.util.pcommands.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method as a command of an annotated command group.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

	/** The command name; empty for the method name. */
	String name() default "";

	/** Other names of the command. */
	String[] aliases() default {};

	/** The description shown in the help. */
	String description() default "";
}
