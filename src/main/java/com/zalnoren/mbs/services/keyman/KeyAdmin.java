package com.zalnoren.mbs.services.keyman;

import java.security.KeyException;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * KeyAdmin is used to provide necessary methods to work with the keys. Implementations are
 * responsible for key lifecycle - creation, retrieve, update and removal.
 */
@ProviderType
public interface KeyAdmin {
  /**
   * The contract gives no meaning to the strings in the set. It also does not say what a null or
   * empty set yields. Both are left to the implementation, as is the rest of the key lifecycle.
   */
  KeyStore createKeyStore(Set<String> set);

  /**
   * @return the aliases of every known entry.
   */
  Set<String> getEntryAliases();

  /**
   * @param alias - the key entry's alias.
   * @return empty entry if the alias is not known.
   */
  KeyEntry getEntry(String alias);

  /**
   * Creates new key entry with the given alias.
   *
   * @param alias - the new key entry's name.
   * @param parameters - map with the key parameters like key size, algorithm, etc.
   * @return the key entry.
   * @throws KeyException if error occurred or invalid values are provided for the parameters.
   */
  KeyEntry requestEntry(String alias, Map<String, ?> parameters) throws KeyException;

  /**
   * Re-creates key entry with the new parameters.
   *
   * @param alias - the key entry's name.
   * @param parameters - map with the new key parameters .
   * @return the key entry.
   * @throws KeyException if error occurred or invalid values are provided for the parameters.
   */
  KeyEntry renewEntry(String alias, Map<String, ?> parameters) throws KeyException;

  /**
   * Removes the entry with the given alias.
   *
   * @param alias alias of entry to be removed
   */
  void removeEntry(String alias) throws KeyException;
}
