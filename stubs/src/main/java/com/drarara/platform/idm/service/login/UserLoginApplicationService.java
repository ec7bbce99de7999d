// Stand-in for the platform's IDM login service, over the settings file: "users" are the internal
// IdP's users (name, password, roles, changePassword); "roleMapping" maps, per external IdP, the
// IdP's roles to platform roles; "rolePrivileges" grants privileges to platform roles. IdP test
// results are logged and kept.
package com.drarara.platform.idm.service.login;

import com.drarara.platform.idm.core.idptest.LoginTestResult;
import com.drarara.platform.idm.core.xdmrole.AccessMode;
import com.drarara.platform.idm.core.xdmrole.GrantedPrivileges;
import com.drarara.platform.idm.core.xdmrole.PrivilegeType;
import com.drarara.platform.idm.service.login.command.ExternalIdPUserLoginCommand;
import com.drarara.platform.idm.service.login.command.InternalIdPLoginUserCommand;
import com.drarara.platform.idm.service.login.command.LogIdPTestCommand;
import com.drarara.platform.idm.service.login.data.UserLoginData;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLoginApplicationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserLoginApplicationService.class);

    private final JsonNode settings;
    private final List<LogIdPTestCommand> idpTestResults = new CopyOnWriteArrayList<>();

    public UserLoginApplicationService(JsonNode settings) {
        this.settings = settings;
    }

    public Optional<UserLoginData> internalIdPLoginUser(InternalIdPLoginUserCommand command) {
        for (JsonNode user : settings.path("users")) {
            if (user.path("name").asText().equals(command.username())
                    && user.path("password").asText().equals(command.password())) {
                return Optional.of(loginData(command.username(), user.path("changePassword").asBoolean(), strings(user.path("roles"))));
            }
        }
        return Optional.empty();
    }

    /**
     * Empty when none of the IdP's roles maps to a platform role.
     */
    public Optional<UserLoginData> externalIdPLoginUser(ExternalIdPUserLoginCommand command) {
        final JsonNode mapping = settings.path("roleMapping").path(command.externalIdpName());
        final Set<String> roles = new TreeSet<>();
        command.idpUserRoles().forEach(r -> roles.addAll(strings(mapping.path(r))));
        LOGGER.info("{} signed in by {} with IdP roles {} and profile {}: platform roles {}", command.username(),
                command.externalIdpName(), command.idpUserRoles(), command.idpUserProfile(), roles);
        return roles.isEmpty() ? Optional.empty() : Optional.of(loginData(command.username(), false, roles));
    }

    public void logIdPTestResult(LogIdPTestCommand command) {
        LOGGER.info("IdP test of {}: {} {}", command.externalIdpName(), command.result().status(), command.result().lines());
        idpTestResults.add(command);
    }

    public List<LogIdPTestCommand> idpTestResults() {
        return idpTestResults;
    }

    private UserLoginData loginData(String username, boolean changePassword, Set<String> roles) {
        return new UserLoginData(username, changePassword,
                new UserLoginData.UserAuthorities(Set.copyOf(roles), privileges(settings, roles)));
    }

    /**
     * The privileges of all the roles, each with the widest access mode any role grants.
     */
    public static GrantedPrivileges privileges(JsonNode settings, Set<String> roles) {
        final Map<PrivilegeType, AccessMode> privileges = new EnumMap<>(PrivilegeType.class);
        for (String role : roles) {
            settings.path("rolePrivileges").path(role).properties().forEach(e ->
                    privileges.merge(PrivilegeType.valueOf(e.getKey()), AccessMode.valueOf(e.getValue().asText()),
                            (a, b) -> a.compareTo(b) >= 0 ? a : b));
        }
        return new GrantedPrivileges(privileges);
    }

    public static Set<String> strings(JsonNode array) {
        final Set<String> values = new TreeSet<>();
        array.forEach(v -> values.add(v.asText()));
        return values;
    }
}
