// Stand-in for the repository host: argument checks.
package org.springframework.extensions.surf.util;

public final class ParameterCheck {

    private ParameterCheck() {
    }

    public static void mandatoryString(String name, String value) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException(name + " is a mandatory parameter");
        }
    }
}
