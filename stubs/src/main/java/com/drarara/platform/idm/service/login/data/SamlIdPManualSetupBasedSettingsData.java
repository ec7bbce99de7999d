// Stand-in for the platform's IDM module: a SAML identity provider set up by hand.
package com.drarara.platform.idm.service.login.data;

import com.drarara.platform.secrets.MaybeSecret;

import java.util.List;

public record SamlIdPManualSetupBasedSettingsData(
        LoginButtonData loginButtonData,
        String serviceProviderEntityId,
        ProtocolBindingType protocolBindingType,
        String assertionConsumerServiceUrl,
        SamlAuthnRequestSignatureData authnRequestSigningData,
        SamlAssertionEncryptionData assertionEncryptionData,
        String rolesAttributeName,
        List<IdPUserProfilePropertyData> userProfileProperties,
        String idpEntityId,
        String webSsoEndpoint,
        MaybeSecret responseSignaturePublicKey) implements BaseSamlIdPSettingsData {
}
