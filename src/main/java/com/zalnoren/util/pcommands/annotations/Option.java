package com.zalnoren.util.pcommands.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command parameter as an option, given as "-name value".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Option {

	/** The option name, without the '-'. */
	String name();

	/** The values used when the option is absent or has no value. */
	String[] def() default {};

	/** The description shown in the help. */
	String description() default "";
}
