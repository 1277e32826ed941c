package com.ralrorel.mobile.ui2.backups.login.cloud;

import app.auth.AuthSession;

/**
 * Sets the @Inject fields of CloudResetPasswordPresenter that the destination subcomponent fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class CloudResetPasswordPresenter_MembersInjector {
    private CloudResetPasswordPresenter_MembersInjector() {
    }

    public static void injectAuthSession(CloudResetPasswordPresenter instance, AuthSession authorization) {
        instance.authorization = authorization;
    }
}
