/*
 * The reasons a Sumo Logic step reports when it fails.
 */
package com.plugin.sumoLogicPlugins

import com.dtolabs.rundeck.core.execution.workflow.steps.FailureReason

enum SumoFailureReason implements FailureReason {
    KeyStorage,
    AuthenticationError,
    SearchStatusError
}
