/*
 * Hands out freshly configured installer thread objects. Each create method fetches a new instance
 * of one of three handler types from the Spring bean factory, copies the same five arguments into
 * it through setters and returns it unstarted, leaving the caller to start it. The handler types
 * shown here are prototype-scoped, so every call yields a separate Thread object, which matters
 * because a Thread can be started only once.
 */
package com.dratetro.fncservice.utils;

import java.io.File;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.stereotype.Service;

@Service
public class InstallerExecutionHandlerFactory implements BeanFactoryAware {

    private BeanFactory beanFactory;
    
    public InstallerExecutionHandler createInstallerExecutionHandler(File updateFile, String extension, 
    		UpdateListener updateListener, Boolean doNotWaitUntilFinish, String installerFileName) {
        // Looking the bean up by type at call time, rather than injecting it into a field, is what
        // gives a new prototype instance on every call, with its resources already autowired.
        InstallerExecutionHandler bean = beanFactory.getBean(InstallerExecutionHandler.class);
		bean.setExtension(extension);
        bean.setUpdateFile(updateFile);
        bean.setUpdateListener(updateListener);
        bean.setDoNotWaitUntilFinish(doNotWaitUntilFinish);
        bean.setInstallerFileName(installerFileName);
        return bean;
    }
    
    public SilentInstallerExecutionHandler createSilentInstallerExecutionHandler(File updateFile, String extension, 
    		UpdateListener updateListener, Boolean doNotWaitUntilFinish, String installerFileName) {
        SilentInstallerExecutionHandler bean = beanFactory.getBean(SilentInstallerExecutionHandler.class);
		bean.setExtension(extension);
        bean.setUpdateFile(updateFile);
        bean.setUpdateListener(updateListener);
        bean.setDoNotWaitUntilFinish(doNotWaitUntilFinish);
        bean.setInstallerFileName(installerFileName);
        return bean;
    }
    
    public NoCredentialsSilentInstallerExecutionHandler createNoCredentialsSilentInstallerExecutionHandler(File updateFile, String extension, 
    		UpdateListener updateListener, Boolean doNotWaitUntilFinish, String installerFileName) {
    	NoCredentialsSilentInstallerExecutionHandler bean = beanFactory.getBean(NoCredentialsSilentInstallerExecutionHandler.class);
		bean.setExtension(extension);
        bean.setUpdateFile(updateFile);
        bean.setUpdateListener(updateListener);
        bean.setDoNotWaitUntilFinish(doNotWaitUntilFinish);
        bean.setInstallerFileName(installerFileName);
        return bean;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Spring calls this during initialization, before any create method can use beanFactory.
        this.beanFactory = beanFactory;
    }

}
