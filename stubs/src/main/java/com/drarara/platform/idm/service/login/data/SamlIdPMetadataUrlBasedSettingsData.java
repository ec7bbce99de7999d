// Stand-in for the platform's IDM module: a SAML identity provider described by its metadata URL.
package com.drarara.platform.idm.service.login.data;

import java.util.List;

public record SamlIdPMetadataUrlBasedSettingsData(
        LoginButtonData loginButtonData,
        String serviceProviderEntityId,
        ProtocolBindingType protocolBindingType,
        String assertionConsumerServiceUrl,
        SamlAuthnRequestSignatureData authnRequestSigningData,
        SamlAssertionEncryptionData assertionEncryptionData,
        String rolesAttributeName,
        List<IdPUserProfilePropertyData> userProfileProperties,
        String idpMetadataUrl) implements BaseSamlIdPSettingsData {
}
