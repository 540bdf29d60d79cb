package me.c356.wearemonsterpets.story;

import java.nio.file.Path;

import me.c356.wearemonsterpets.TestGame;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.food.FoodSlabEntity;

import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoryFlowTwoTest {
    static void out(Object o) { System.out.println("DBG " + o); }
    @Test
    void debug(@TempDir Path dir) {
        MonsterPetsConfig.get().pacingScale = 0.01f;
        try (TestGame game = new TestGame(dir.resolve("world"))) {
            var level = game.launcher().server().overworld();
            var s = StorySession.get(game.launcher().server());
            game.run("/wamp story stage food_loss", "tick 40", "tp 0.5 64 0.5 -135", "tick 200", "tp 0.5 64 400 0", "tick 200");
            out(game.run("/wamp story status"));
            game.run("tp 0.5 64 0.5 0", "tick 300");
            for (int k = 0; k < 40 && s.stage.ordinal() <= Stage.FIRST_FEED.ordinal() && !level.getEntitiesOfClass(FoodSlabEntity.class, new net.minecraft.world.phys.AABB(-50,0,-50,50,200,50), x -> true).stream().anyMatch(FoodSlabEntity::cuttingEnabled); k++) game.run("tick 20");
            for (Entity e : level.getAllEntities()) if (e instanceof FoodSlabEntity f) out("slab " + f.position() + " " + f.remaining() + " " + f.cuttingEnabled());
            FoodSlabEntity slab = null; out("stage " + s.stage + " " + level.getGameTime()); for (Entity e : level.getAllEntities()) if (!e.getClass().getName().contains("EntityType")) out(e.getClass() + " " + e.position());
            for (Entity e : level.getAllEntities()) if (e instanceof FoodSlabEntity f) slab = f;
            if (slab != null) {
                out(game.run("tp " + slab.getX() + " " + slab.getY() + " " + (slab.getZ() - 1) + " 0", "interact", "use"));
            }
            out(game.run("tick 800", "/wamp story status", "/wamp story anchors"));
            out(game.run("tick 400", "/wamp story status", "/wamp story anchors"));
            
            for (int k = 0; k < 100 && s.stage != Stage.TEMPLE; k++) game.run("tick 100");
            out(game.run("/wamp story status", "/wamp story anchors"));
            for (int k = 0; k < 30 && !s.markers.containsKey("temple:door"); k++) { game.run("tick 20"); out(StoryWorld.siteInView(level, game.launcher().player(), 32, 64, 40, false, (x, z) -> s.sites.values().stream().anyMatch(a -> FoodLoss.dist2(a, x, z) < 24 * 24)) + " " + StoryDirector.busy() + " " + s.sites.keySet() + StoryDirector.RT.running + " " + s.stageActiveTicks + " " + game.launcher().player().position() + " " + game.launcher().player().getYRot()); }
            out(game.run("/wamp story anchors"));
            var sp = s.markers.get("temple:spawn");
            out(game.run("tp " + (sp.getX() + 0.5) + " " + sp.getY() + " " + (sp.getZ() + 0.5), "tick 100"));
            var fh = s.fragmentHomes.get(4).pos();
            out(game.run("tp " + (fh.getX() + 0.5) + " " + (fh.getY() - 1) + " " + (fh.getZ() + 1.5), "take", "tick 400", "/wamp story status"));
            for (int n = 1; n <= 3; n++) game.launcher().player().getInventory().add(MapFragments.create(n));
            out(game.run("use", "tick 5", "/wamp story status", "/wamp story anchors"));
            var g = s.sites.get("glade");
            out(game.run("tp " + g.x() + " " + g.y() + " " + g.z(), "tick 5", "/wamp story status"));
            out(game.run("tick 700", "/wamp story status"));
            out(s.offers.size() + " " + s.doneEvents + " " + s.food);
        } finally {
            MonsterPetsConfig.get().pacingScale = 1f;
        }
    }
}
