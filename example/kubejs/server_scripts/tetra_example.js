// Server data: rerun on every reload (/reload, or /hp_tetra_data_kubejs reload tetra).
TetraDataEvents.queue(event => {
  event.debugOutput(true)

  // A hone chain: five improvement levels, each unlocked by its own schematic.
  for (let i = 1; i <= 5; i++) {
    let config = {
      namePrefix: '磨砺 ',
      descriptionPrefix: '刃口磨砺至第 ',
      descriptionSuffix: ' 级',
      improvementPath: 'shared/',
      improvementKey: 'hone_edge',
      slot: 'sword/blade',
      requiredModule: 'sword/basic_blade'
    }
    let effectMap = {}
    effectMap['criticalStrike'] = i

    let name = config.namePrefix + i
    let description = config.descriptionPrefix + i + config.descriptionSuffix
    event.improvement()
      .path(config.improvementPath)
      .improvementKey(config.improvementKey)
      .name(name)
      .name('Honed Edge', 'en_us')
      .description(description)
      .description('A keener edge at every level', 'en_us')
      .integrity(-Math.floor(i / 2))
      .level(i)
      .effects(effectMap)
    event.schematic(config.improvementKey + '_' + i)
      .name(name)
      .name('Hone Edge ' + i, 'en_us')
      .description(description)
      .description('Hone the edge to level ' + i, 'en_us')
      .slots(config.slot)
      .hone(true)
      .displayType('major')
      .rarity('hone')
      .glyph('tetra:textures/gui/gui_glyphs.png', 96, 48)
      .requirement(req => {
        if (i == 1) {
          req.and()
            .addRequirement(child => {
              child.not().requirement(nested => nested.hasImprovement(config.improvementKey))
            })
            .addRequirement(child => {
              child.module(config.requiredModule)
            })
        } else {
          req.hasImprovement(config.improvementKey, i - 1)
        }
      })
      .addOutcome(outcome => {
        outcome.improvement(config.improvementKey, i)
      })
  }

  // Layered over the datapack's own iron: only the durability changes.
  event.material('metal/iron').durability(320).mergeExisting()

  // A new module that starts from the datapack's basic blade, with a variant of its own.
  event.module('sword/serrated_blade')
    .copyFrom('sword/basic_blade')
    .name('Serrated Blade', 'en_us')
    .addVariant(variant => {
      variant.key('serrated_blade/iron')
        .materials('tetra:metal/iron')
        .attributes({ 'generic.attack_damage': 4 })
        .name('Serrated Iron Blade', 'en_us')
    })

  // A mistake: the ingredient is no item id, so this material is skipped at inject with an error line.
  event.material('metal/broken').ingredient('Not An Item!').durability(10)
})
