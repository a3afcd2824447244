/*
 * Sets the server environment's status to RESTART when the Spring context is stopped.
 */
package com.mellavex.eacl.web;

import com.mellavex.ecore.server.EsStatusType;
import com.mellavex.ecore.server.ServerEnvironment;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.stereotype.Component;

/**
 * 监听当前spring上下文停止事件，设置相应的服务器状态
 *
 */
@Component
public class EaclApplicationEvent implements ApplicationListener<ContextStoppedEvent> {

    /**
     * Optional injection, so this stays null when no ServerEnvironment bean exists.
     */
    @Autowired(required = false)
    private ServerEnvironment env;

    @Override
    public void onApplicationEvent(ContextStoppedEvent event) {
        // Without the environment bean, the stop event has no effect.
        if (env != null) {
            env.setStatus(EsStatusType.RESTART);
        }
    }
}
