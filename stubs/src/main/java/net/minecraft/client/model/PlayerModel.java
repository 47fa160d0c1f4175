// Stand-in for Minecraft's PlayerModel: a humanoid model with the outer sleeve, pants and jacket layers.
package net.minecraft.client.model;

import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

/**
 * Minecraft's PlayerModel overrides setupAnim to copy each limb's pose onto its sleeve or pants
 * and the body's pose onto the jacket; here the inherited setupAnim leaves those layers unposed.
 */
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

    /** The player's parts with their boxes: head, body and limbs, each with its outer layer; slim arms are 3 wide. */
    public static MeshDefinition createMesh(CubeDeformation deformation, boolean slim) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        CubeDeformation outer = deformation.extend(0.25F);
        float arm = slim ? 3.0F : 4.0F;
        root.addOrReplaceChild("head", CubeListBuilder.create().addBox(-4, -8, -4, 8, 8, 8, deformation), PartPose.ZERO);
        root.addOrReplaceChild("hat", CubeListBuilder.create().addBox(-4, -8, -4, 8, 8, 8, deformation.extend(0.5F)), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create().addBox(-4, 0, -2, 8, 12, 4, deformation), PartPose.ZERO);
        root.addOrReplaceChild("jacket", CubeListBuilder.create().addBox(-4, 0, -2, 8, 12, 4, outer), PartPose.ZERO);
        for (String side : new String[] {"right", "left"}) {
            float x = side.equals("right") ? -1.0F : 1.0F;
            PartPose armPose = PartPose.offset(x * 5.0F, slim ? 2.5F : 2.0F, 0.0F);
            PartPose legPose = PartPose.offset(x * 1.9F, 12.0F, 0.0F);
            float armX = side.equals("right") ? 1.0F - arm : -1.0F;
            root.addOrReplaceChild(side + "_arm", CubeListBuilder.create().addBox(armX, -2, -2, arm, 12, 4, deformation), armPose);
            root.addOrReplaceChild(side + "_sleeve", CubeListBuilder.create().addBox(armX, -2, -2, arm, 12, 4, outer), armPose);
            root.addOrReplaceChild(side + "_leg", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4, deformation), legPose);
            root.addOrReplaceChild(side + "_pants", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4, outer), legPose);
        }
        return mesh;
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
}
