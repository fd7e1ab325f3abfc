package app.events;

import plugin.PluginBinding;

/**
 * 事件监听接口
 */
public interface EventListener {
    /**
     * 打开时回调。
     */
    void onOpen(PluginBinding binding);

    /**
     * 关闭时回调。
     */
    void onClose(PluginBinding binding);
}
