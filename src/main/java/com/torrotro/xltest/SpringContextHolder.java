/*
 * Gives code that is not injected by Spring static access to the application context and to some
 * of its beans. Spring stores the context in the static field when it initialises the holder bean
 * registered by AbstractContextConfig. The lookups work only after that point; before it, the
 * field is null. Each getter looks its bean up by type or by name on every call.
 */
package com.torrotro.xltest;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xlplatform.jcr.ModeShapeRepositoryFactoryBean;
import com.torrotro.xltest.service.EventRepository;

import org.elasticsearch.client.Client;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringContextHolder implements ApplicationContextAware {
    private static ApplicationContext applicationContext = null;

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        SpringContextHolder.applicationContext = applicationContext;
    }

    public static RepositoryService getRepositoryService() {
        return applicationContext.getBean(RepositoryService.class);
    }

    public static EventRepository getEventRepository() {
        return applicationContext.getBean(EventRepository.class);
    }

    public static Client getElasticSearchClient() {
        return applicationContext.getBean(Client.class);
    }

    public static ModeShapeRepositoryFactoryBean modeShapeRepositoryFactoryBean() {
        // Fetching ContextConfig by type also matches UpgradeContextConfig, which extends it;
        // calling the bean method on the proxied configuration returns the container's existing
        // factory bean.
        return applicationContext.getBean(ContextConfig.class).getModeShapeFactory();
    }

    public static Boolean loadDemoData() {
        // The primitive boolean bean is stored boxed, so it can be fetched as a Boolean under its
        // bean name.
        return applicationContext.getBean("xlt.load.demo.data", Boolean.class);
    }
}
