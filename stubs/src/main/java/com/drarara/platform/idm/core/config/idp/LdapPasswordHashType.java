// Stand-in for the platform's IDM module: how an LDAP directory stores passwords. MessageDigest
// algorithms go by their name, with "(Base64)" when the hash is Base64 rather than hex encoded.
package com.drarara.platform.idm.core.config.idp;

public enum LdapPasswordHashType {
    MD5("MD5", null),
    MD5_BASE64("MD5(Base64)", null),
    SHA_256("SHA-256", null),
    SHA_256_BASE64("SHA-256(Base64)", null),
    SHA_512_BASE64("SHA-512(Base64)", null),
    SHA("SHA", AdditionalHashType.SHA),
    SSHA("SSHA", AdditionalHashType.SSHA),
    BCRYPT("BCRYPT", AdditionalHashType.BCRYPT),
    SCRYPT("SCRYPT", AdditionalHashType.SCRYPT),
    PBKDF2("PBKDF2", AdditionalHashType.PBKDF2),
    PBKDF2_BASE64("PBKDF2(Base64)", AdditionalHashType.PBKDF2_BASE64);

    private final String name;
    private final AdditionalHashType additionalHashType;

    LdapPasswordHashType(String name, AdditionalHashType additionalHashType) {
        this.name = name;
        this.additionalHashType = additionalHashType;
    }

    public String getName() {
        return name;
    }

    /**
     * Null for a plain MessageDigest algorithm.
     */
    public AdditionalHashType toAdditionalHashType() {
        return additionalHashType;
    }

    public enum AdditionalHashType {
        SHA, SSHA, BCRYPT, SCRYPT, PBKDF2, PBKDF2_BASE64
    }
}
