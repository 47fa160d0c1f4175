// Stand-in for Minecraft's PlayerModel: a humanoid model with the outer sleeve, pants and jacket layers.
package net.minecraft.client.model;

import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        this.leftSleeve = root.getChild("left_sleeve");
        this.rightSleeve = root.getChild("right_sleeve");
        this.leftPants = root.getChild("left_pants");
        this.rightPants = root.getChild("right_pants");
        this.jacket = root.getChild("jacket");
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat, leftPants, rightPants, leftSleeve, rightSleeve, jacket);
    }

    @Override
    public void setAllVisible(boolean visible) {
        super.setAllVisible(visible);
        leftSleeve.visible = visible;
        rightSleeve.visible = visible;
        leftPants.visible = visible;
        rightPants.visible = visible;
        jacket.visible = visible;
    }

    public boolean isSlim() {
        return slim;
    }
}
