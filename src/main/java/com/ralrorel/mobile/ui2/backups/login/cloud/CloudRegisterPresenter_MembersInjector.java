package com.ralrorel.mobile.ui2.backups.login.cloud;

import app.auth.AuthSession;

/**
 * Sets the @Inject fields of CloudRegisterPresenter that the destination subcomponent fills. Each method only
 * assigns; the component decides which instance goes in.
 */
public final class CloudRegisterPresenter_MembersInjector {
    private CloudRegisterPresenter_MembersInjector() {
    }

    public static void injectAuthSession(CloudRegisterPresenter instance, AuthSession authorization) {
        instance.authorization = authorization;
    }
}
