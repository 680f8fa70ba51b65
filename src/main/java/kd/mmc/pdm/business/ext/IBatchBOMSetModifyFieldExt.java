/*
 * Extension point whose single method receives an EditSetModifyFieldAfterArgs.
 */
package kd.mmc.pdm.business.ext;

public interface IBatchBOMSetModifyFieldExt {

    void afterEditSetModifyField(EditSetModifyFieldAfterArgs args);
}
