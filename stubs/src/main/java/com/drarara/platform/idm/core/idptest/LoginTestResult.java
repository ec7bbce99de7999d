// Stand-in for the platform's IDM module: the lines and outcome of one IdP test login. Each step
// returns a new result holding the earlier lines.
package com.drarara.platform.idm.core.idptest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public record LoginTestResult(Status status, List<String> lines) {
    public enum Status {
        IN_PROGRESS, SUCCESS, FAILURE
    }

    public static LoginTestResult startResult() {
        return new LoginTestResult(Status.IN_PROGRESS, List.of());
    }

    private LoginTestResult with(Status newStatus, String... newLines) {
        final List<String> all = new ArrayList<>(lines);
        all.addAll(Arrays.asList(newLines));
        return new LoginTestResult(newStatus, List.copyOf(all));
    }

    public LoginTestResult progress(String... newLines) {
        return with(Status.IN_PROGRESS, newLines);
    }

    public LoginTestResult success(String... newLines) {
        return with(Status.SUCCESS, newLines);
    }

    public LoginTestResult failure(String... newLines) {
        return with(Status.FAILURE, newLines);
    }
}
