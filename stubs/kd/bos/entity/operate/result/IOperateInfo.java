// Stand-in for the platform's operation message interface (the real platform is not here).
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
