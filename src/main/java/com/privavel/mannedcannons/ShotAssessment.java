/*
 * Holds one fire-or-hold decision. The reject factories build holds with zero confidence and
 * target "none".
 */
package com.privavel.mannedcannons;

record ShotAssessment(boolean shouldFire, double confidence, String reason, String target, String detail) {
    static ShotAssessment reject(String reason) {
        return new ShotAssessment(false, 0.0, reason, "none", "");
    }

    static ShotAssessment reject(String reason, String detail) {
        return new ShotAssessment(false, 0.0, reason, "none", detail);
    }

    String summary() {
        // Detail is appended only when it is not empty, so a plain reject ends at
        // "confidence=0.00".
        return (shouldFire ? "FIRE" : "HOLD")
                + " [" + reason + "]"
                + " target=" + target
                + " confidence=" + String.format("%.2f", confidence)
                + (detail.isEmpty() ? "" : " " + detail);
    }
}
