package cn.miririx.quartz.example;

import cn.miririx.quartz.QuartzApplication;

/**
 * A user's program: schedules every annotated job in this package and below.
 */
public class ExampleApp {
    public static void main(String[] args) {
        QuartzApplication.run(ExampleApp.class);
    }
}
