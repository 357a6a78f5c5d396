/*
 * Configures a job class for JobManager; it is kept at runtime so getAnnotation can read it when
 * the job is scheduled.
 */
package cn.miririx.quartz.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JobOption {

    /**
     * 名称
     */
    String name();

    /**
     * 描述
     */
    String desc() default "";

    /**
     * 组
     */
    String group() default "";

    /**
     * 时间表达式
     */
    String cron();

}
