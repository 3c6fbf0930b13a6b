/*
 * Gives code outside Spring injection static access to beans. Spring calls setApplicationContext
 * on the springContextHolder bean, storing the context in a static field that every getter reads.
 * Until then the field is null and any getter throws NullPointerException. Lookups by type throw
 * if no bean, or more than one bean, of that type exists.
 */
package com.torrotro.xltest.configuration;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.upgrade.jcr.XlTestViewUpgrader;

import org.elasticsearch.client.Client;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringContextHolder implements ApplicationContextAware {

    private static ApplicationContext applicationContext = null;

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

    public static <T> T getBean(Class<T> type) {
        return applicationContext.getBean(type);
    }

    /**
     * The bean is looked up by the name "xlt.load-demo-data", as ContextConfig declares it, and
     * unboxed to a primitive.
     */
    public static boolean loadDemoData() {
        return applicationContext.getBean("xlt.load-demo-data", Boolean.class);
    }

    public static XlTestViewUpgrader xlTestViewUpgrader() {
        return applicationContext.getBean(XlTestViewUpgrader.class);
    }
}
