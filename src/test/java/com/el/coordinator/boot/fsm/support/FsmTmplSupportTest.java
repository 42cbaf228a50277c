/*
 * Checks that updateLimiter's counter for the "limiter_rule" key, with a limit of "2", refuses
 * acquisitions past the limit and does not drop below zero on extra releases.
 */
package com.el.coordinator.boot.fsm.support;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class FsmTmplSupportTest {

    @Test
    void limiterRefusesPastTheLimitAndNeverGoesBelowZero() {
        assertThat(FsmTmplSupport.updateLimiter("limiter_rule", "2", 1, true)).isTrue();
        assertThat(FsmTmplSupport.updateLimiter("limiter_rule", "2", 1, true)).isTrue();
        assertThat(FsmTmplSupport.updateLimiter("limiter_rule", "2", 1, true)).isFalse();

        for (int i = 0; i < 3; i++) {
            assertThat(FsmTmplSupport.updateLimiter("limiter_rule", "2", 1, false)).isTrue();
        }
        assertThat(FsmTmplSupport.updateLimiter("limiter_rule", "2", 2, true)).isTrue();
        // Fails only if the three releases stopped at zero: from 0, acquiring 2 reaches the limit,
        // whereas from -1 this acquire would reach 2 and pass.
        assertThat(FsmTmplSupport.updateLimiter("limiter_rule", "2", 1, true)).isFalse();
    }
}
