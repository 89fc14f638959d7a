package com.obnovan.balanceapp;

import standin.StandInTag;

/** The app started on a Bluetooth LE phone, beside a stand-in tag that offers the sensor services. */
public class Session {
    public static final String ADDRESS = "00:11:22:33:44:55";
    /** Each service's id, then its characteristics', as the sensor classes name them. */
    private static final String[][] SERVICES = {
            {"0100", "0101", "0102", "0103"}, {"0200", "0201", "0202", "0203"}, {"0300", "0301", "0302", "0303"},
            {"0400", "0401", "0402", "0403"}, {"4000", "4001", "4002", "4003"}, {"4100", "4101", "4102", "4103"},
            {"4200", "4201", "4202", "4203", "4204"}, {"4300", "4301", "4302", "4303"}, {"4400", "4401", "4402", "4403"},
            {"4500", "4501", "4502", "4503"}, {"4600", "4601", "4602", "4603", "4604"}, {"8000", "8001"}, {"8100", "8101"}};

    public final StandInTag tag;
    public final Page page;
    public String connection;

    public Session() throws Exception {
        StandInTag.blePhone();
        tag = new StandInTag(ADDRESS, "Tag", 0x1F00, new byte[]{2, 1, 6, 7, -1, -11, 0, -47, -50, 5, 0});
        for (String[] service : SERVICES) {
            String[] characteristics = new String[service.length - 1];
            for (int i = 1; i < service.length; i++) {
                characteristics[i - 1] = uuid(service[i]);
            }
            tag.offer(uuid(service[0]), characteristics);
        }
        page = new Page();
    }

    /** The full UUID of a sensor service or characteristic from its id, such as "4400" for Light. */
    public static String uuid(String id) {
        return "00f5" + id + "-536d-6172-7469-666965720000";
    }

    /** Connects to the tag and discovers its services. */
    public Session connected() throws Exception {
        connection = page.exec("connectDevice", ADDRESS);
        page.answers(connection);
        call("serviceDiscovery", ADDRESS);
        return this;
    }

    /** Makes a call, lets the tag answer, and returns the latest answer. */
    public Page.Answer call(String action, Object... args) throws Exception {
        return page.last(page.exec(action, args));
    }
}
