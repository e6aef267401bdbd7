/*
 * Holds one measurement, a duration and the arguments it was taken with; both are final, and only
 * code in the same package can create it.
 */
package com.zalnoren.util.benchmark;

/** Stores the measurement of a particular benchmark. */
public class BenchmarkResult {
  private final String arguments;
  private final long time;

  BenchmarkResult(long time, String arguments) {
    this.time = time;
    this.arguments = arguments;
  }

  public String getArguments() {
    return arguments;
  }

  public long getTime() {
    return time;
  }

  @Override
  public String toString() {
    return "{duration: " + time + ", args: " + arguments + '}';
  }
}
