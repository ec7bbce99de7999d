// Stand-in for the platform's IDM module: the identity providers and their order. Form-based
// IdPs (internal, LDAP, AD, Windows) are tried in the order of the settings file; single sign-on
// IdPs (OIDC, SAML, Windows) get a login button each, in that order too.
package com.drarara.platform.idm.service.login.data;

import com.drarara.platform.secrets.SecretContext;
import com.drarara.platform.secrets.SecretUsage;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record AuthenticationConfigData(Map<String, IdPSettingsData> idPSettingsByIdPName) {
    public static final SecretContext SECRETS_CONTEXT = new SecretContext("idm");
    public static final SecretUsage SECRETS_USAGE = new SecretUsage("authentication");

    private static final Set<IdPType> FORM_BASED = EnumSet.of(IdPType.INTERNAL, IdPType.LDAP, IdPType.AD, IdPType.WAFFLE);
    private static final Set<IdPType> SSO_BASED = EnumSet.of(IdPType.OIDC, IdPType.SAML, IdPType.WAFFLE);

    private List<String> names(Set<IdPType> types) {
        return idPSettingsByIdPName.entrySet().stream().filter(e -> types.contains(e.getValue().idPType())).map(Map.Entry::getKey).toList();
    }

    public List<String> formBasedIdPNamesInOrderOfAuthnSequence() {
        return names(FORM_BASED);
    }

    public List<String> ssoBasedIdPNamesInOrderOfAppearance() {
        return names(SSO_BASED);
    }

    public Set<String> ssoBasedTestedExternalIdPNames() {
        return Set.copyOf(names(SSO_BASED));
    }
}
