/*
 * Declares storage for benchmark and measurement entries keyed by a group name and an entry name,
 * plus per-key flags addressed by a type code.
 */
package com.zalnoren.util.benchmark;

import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The stored data is divided into groups and names, which distinguish between different benchmarks
 * and measurements.
 */
@ProviderType
public interface BenchmarkStorage {
  /**
   * Flag states as an int, so a result can also mean unset; setFlag takes a boolean, so it only
   * passes true or false.
   */
  int FLAG_NOT_DEFINED = 0;
  int FLAG_TRUE = 1;
  int FLAG_FALSE = 2;

  /**
   * Type codes for the type argument of readFlag and setFlag.
   */
  int TYPE_ENABLED = 0;
  int TYPE_RESETABLE = 1;
  int TYPE_PERSISTENT = 2;
  int TYPE_DETAILS = 3;

  void storeBenchmarkEntry(BenchmarkEntry entry, String groupName, String entryName);

  void storeMeasurementEntry(MeasurementsEntry entry, String groupName, String entryName);

  int readFlag(int type, String groupName, String entryName);

  void setFlag(int type, String groupName, String entryName, boolean flag);

  /**
   * Returns nothing; the passed map and list are the places for results.
   */
  void readEntries(
      String groupName,
      String entryName,
      Map<String, BenchmarkEntry> benchEntry,
      List<MeasurementsEntry> msrEntry);

  void resetData(String groupName, String entryName);
}
