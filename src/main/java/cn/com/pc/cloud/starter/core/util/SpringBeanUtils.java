/*
 * Keeps the Spring context in a static field once Spring calls setApplicationContext, so that
 * static code can look beans up by name; getBean relies on that call having happened first.
 */
package cn.com.pc.cloud.starter.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringBeanUtils implements ApplicationContextAware {
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    /**
     * 按名称获取bean，不存在时返回null
     */
    public static Object getBean(String name){
        return applicationContext.containsBean(name) ? applicationContext.getBean(name) : null;
    }
}
