// Stand-in for Minecraft's net.minecraft.world.level.block.LecternBlock: a facing lectern that may hold a book.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LecternBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final BooleanProperty HAS_BOOK = BooleanProperty.create("has_book");

    public LecternBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(HAS_BOOK, false);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Ignores pos and state; Minecraft's lectern entity receives both.
        return new LecternBlockEntity();
    }
}
