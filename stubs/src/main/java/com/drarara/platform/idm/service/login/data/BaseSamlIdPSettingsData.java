// Stand-in for the platform's IDM module: what every SAML identity provider's settings hold.
package com.drarara.platform.idm.service.login.data;

import java.util.List;

public interface BaseSamlIdPSettingsData extends IdPSettingsData {
    String serviceProviderEntityId();

    ProtocolBindingType protocolBindingType();

    String assertionConsumerServiceUrl();

    SamlAuthnRequestSignatureData authnRequestSigningData();

    SamlAssertionEncryptionData assertionEncryptionData();

    String rolesAttributeName();

    List<IdPUserProfilePropertyData> userProfileProperties();

    default IdPType idPType() {
        return IdPType.SAML;
    }

    enum ProtocolBindingType {
        POST, REDIRECT
    }
}
