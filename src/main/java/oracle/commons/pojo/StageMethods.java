/*
 * Stage contract: maps to a common stage and reports its directory and its pre, post, fixup and
 * job-done flags.
 */
package oracle.commons.pojo;

import oracle.commons.boot.StageMapper;

public interface StageMethods extends EnumMapper<StageMapper.CommonStage> {
    Directory getDirectory();
    boolean isPre();
    boolean isPost();
    boolean isFixUps();
    boolean isJobDone();
}
