package com.zalnoren.mbs.services.keyman;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/** KeyEntry is business object that represents the key lifecycle per alias. */
@ProviderType
public interface KeyEntry {

  /**
   * These are the lifecycle states of an entry. Every transition between them must be published on
   * TOPIC_STATUS_CHANGED.
   */
  enum Status {
    MISSING,
    REQUESTING,
    VALID,
    INVALID,
    EXPIRED,
    REVOKED,
    REMOVING
  }

  /**
   * @return the current key status and if state changes it must be published with {@link
   *     KeyConstants#TOPIC_STATUS_CHANGED} topic.
   */
  Status getStatus();

  /** @return the alias by which this key is known. */
  String getAlias();

  /** @return end entity certificate */
  Certificate getCertificate();

  /** @return complete certificate chain containing the end entity certificate */
  List<Certificate> getCertificateChain();

  /**
   * The contract does not say which statuses guarantee a private key is present.
   */
  PrivateKey getPrivateKey();

  /** @return the time at which the entry was created. */
  long getCreationDate();
}
