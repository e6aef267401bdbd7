package com.zalnoren.mbs.services.keyman;

import org.osgi.annotation.versioning.ProviderType;

/**
 * These are keys for the parameters map of requestEntry and renewEntry, plus the status-changed
 * event topic and its property names.
 */
@ProviderType
public interface KeyConstants {
  /** X.500 distinguished name. */
  String PARAMETER_SUBJECT = "subject";
  /** Usually could be one of RSA, DSA or ECDSA. */
  String PARAMETER_KEY_ALGORITHM = "key.algorithm";
  /**
   * The valid values for the key size depend on the chosen key algorithm.
   */
  String PARAMETER_KEY_SIZE = "key.size";
  /**
   * When set to TRUE then certificate must have same Issuer (X.500 distinguished name) as its
   * Subject (X.500 distinguished name).
   */
  String PARAMETER_KEY_SELF_SIGNED = "key.selfSigned";
  /** The unique serial number of certificate. */
  String PARAMETER_CERTIFICATE_SERIAL = "certificate.serial";
  /** Valid from and valid to dates separated by '-'. */
  String PARAMETER_CERTIFICATE_VALIDITY = "certificate.validity";
  /** The algorithm used to sign with the certificate. */
  String PARAMETER_CERTIFICATE_SIGNATURE_ALGORITHM = "certificate.signatureAlgorithm";

  /**
   * Published when entry/key is changed. Event properties are the alias attribute and status
   * attribute. It is up to the implementations to decide when an entry is changed and no strict
   * recommendations are made.
   */
  String TOPIC_STATUS_CHANGED = "com/zalnoren/mbs/services/keyman/KeyEvent/STATUS_CHANGED";
  /**
   * Event property holding the alias of the changed entry.
   */
  String EVENT_PROPERTY_ALIAS = "alias";
  /**
   * Event property holding the entry's new KeyEntry.Status.
   */
  String EVENT_PROPERTY_STATUS = "status";
}
