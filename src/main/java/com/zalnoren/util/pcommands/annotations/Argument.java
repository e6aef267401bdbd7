package com.zalnoren.util.pcommands.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command parameter as an argument, taken from the bare tokens in their order. The last
 * parameter takes all tokens that are left.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Argument {

	/** Whether the command fails when the argument is missing. */
	boolean required() default true;

	/** The description shown in the help. */
	String description() default "";
}
